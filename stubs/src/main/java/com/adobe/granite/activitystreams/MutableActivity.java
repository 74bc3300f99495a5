/*
 * Stand-in for the maker's activity streams API (an activity being built), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.activitystreams;

public interface MutableActivity extends Activity {

    MutableActivity setVerb(String verb);

    MutableActivity setTitle(String title);

    MutableActivity setActorUserId(String userId);

    MutableActivity setObject(ActivityObject object);

    MutableActivity setTarget(ActivityObject target);
}
