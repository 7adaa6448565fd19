/*
 * Added to the core web view as a JavaScript interface; call is the only method JavaScript can
 * reach. It turns the JSON argument array into Java values, loads the port class by name, and
 * tries its methods in two passes, first with exact argument types and then letting numbers
 * convert. The first method that matches invokes, and its return value goes back as JSON. Every
 * failure comes back as an ApiResult error rather than an exception.
 */
package mobi.oneway.sdk.webview;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.util.Logger;

/**
 * The web layer's entry to the ports: calls a public static @ApiMethod method of
 * mobi.oneway.sdk.port.&lt;className&gt; and answers with the ApiResult's JSON.
 */
public class WebBridge {

    public static final String NAME = "OnewayNative";
    private static final String PORT_PACKAGE = "mobi.oneway.sdk.port.";

    public enum CallError {
        CLASS_NOT_FOUND, METHOD_NOT_FOUND, INVOCATION_FAILED
    }

    @JavascriptInterface
    public String call(String className, String methodName, String jsonArgs) {
        try {
            // A null argument string counts as no arguments. Malformed JSON falls to the last
            // catch as INVOCATION_FAILED.
            JSONArray args = new JSONArray(jsonArgs == null ? "[]" : jsonArgs);
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.isNull(i) ? null : args.get(i);
            }
            Class<?> port = Class.forName(PORT_PACKAGE + className);
            // Exact JSON types first, then with numbers widened (a JSON 1 for a Double).
            for (boolean widen : new boolean[]{false, true}) {
                // getMethods lists public methods, inherited ones included, in no set order, so
                // among overloads that fit the same arguments the one picked is not fixed.
                for (Method method : port.getMethods()) {
                    Object[] callArgs = method.getName().equals(methodName) && method.isAnnotationPresent(ApiMethod.class)
                            && Modifier.isStatic(method.getModifiers()) ? fit(method.getParameterTypes(), values, widen) : null;
                    if (callArgs != null) {
                        Object result = method.invoke(null, callArgs);
                        return (result instanceof ApiResult ? (ApiResult) result : ApiResult.success(result)).toString();
                    }
                }
            }
            return ApiResult.error(CallError.METHOD_NOT_FOUND, className, methodName, args).toString();
        } catch (ClassNotFoundException e) {
            return ApiResult.error(CallError.CLASS_NOT_FOUND, className).toString();
        } catch (InvocationTargetException e) {
            // The port's own exception is unwrapped from the reflection wrapper for both the log
            // and the reply.
            Logger.exception("Exception in " + className + "." + methodName, e.getCause());
            return ApiResult.error(CallError.INVOCATION_FAILED, className, methodName, String.valueOf(e.getCause())).toString();
        } catch (Exception e) {
            return ApiResult.error(CallError.INVOCATION_FAILED, className, methodName, String.valueOf(e)).toString();
        }
    }

    /**
     * The arguments as the parameters take them, or null when they don't fit.
     */
    private static Object[] fit(Class<?>[] types, Object[] values, boolean widen) {
        if (types.length != values.length) {
            return null;
        }
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            Class<?> type = box(types[i]);
            Object value = values[i];
            // Null fits only object parameters. A non-null value must already be an instance of
            // the boxed type, or, in the widening pass, any Number.
            if (value == null ? types[i].isPrimitive() : !type.isInstance(value) && !(widen && value instanceof Number)) {
                return null;
            }
            if (value != null && !type.isInstance(value)) {
                // An Integer 1 for a Double parameter becomes 1.0, and an Integer for a Long
                // parameter becomes a Long. A Double never becomes a Long, and any other target
                // type is refused.
                if (type == Double.class) {
                    value = ((Number) value).doubleValue();
                } else if (type == Long.class && !(value instanceof Double)) {
                    value = ((Number) value).longValue();
                } else {
                    return null;
                }
            }
            args[i] = value;
        }
        return args;
    }

    private static Class<?> box(Class<?> type) {
        // Only int and boolean are boxed, so isInstance can match JSON Integer and Boolean values
        // against those two primitives.
        return type == int.class ? Integer.class : type == boolean.class ? Boolean.class : type;
    }
}
