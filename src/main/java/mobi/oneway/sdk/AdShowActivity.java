/*
 * Empty activity subclass; every behavior comes unchanged from AdBaseActivity.
 */
package mobi.oneway.sdk;

import mobi.oneway.sdk.activity.AdBaseActivity;

public class AdShowActivity extends AdBaseActivity {

}
