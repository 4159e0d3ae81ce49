/*
 * Tests the Facebook plugin by calling it as the game would and comparing, in order, the messages
 * it sends to the "FbPluginManager" receiver. Facebook.feeds and Facebook.userCancelsNextSignIn
 * are static, so they outlive a single test. Sign-in in Facebook answers through a Handler on the
 * main looper, which is why callers wait for the login message before going on.
 */
package com.rennonex.sc14.gametwist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.android.Facebook;

import org.junit.Test;

// the graph is examples/facebook-graph.json
public class FacebookPluginTest extends AndroidPluginTestCase
{
    private static final String UNITY = "FbPluginManager";
    private static final String POST = "{\"message\": \"I won!\", \"name\": \"Gametwist\", \"link\": \"http://localhost/\", "
            + "\"caption\": \"c\", \"description\": \"d\", \"picture\": \"http://localhost/p.png\", \"fbid\": \"100002\"}";

    private FacebookPlugin facebook;

    private void signIn() throws Exception
    {
        facebook = (FacebookPlugin) AndroidPlugin.FacebookPlugin;
        facebook.init("app-1");
        facebook.login();
        // Waiting for "login" here makes every later test's expected list start with it.
        awaitMessages(UNITY, 1);
    }

    @Test
    public void loginSavesTheTokenThatALaterInitRestoresUntilLogout() throws Exception
    {
        signIn();
        // The token from sign-in is stored in AndroidPlugin.Prefs under "access_token".
        assertNotNull(AndroidPlugin.Prefs.getString("access_token", null));
        // Per the expected list, the next login after an init that restored the token answers
        // "logout", and the one after that signs in again.
        facebook.init("app-1");
        facebook.login();
        facebook.init("app-1");
        facebook.login();
        assertEquals("[login, logout, login]", awaitMessages(UNITY, 3).toString());
    }

    @Test
    public void postAndRecommendAppPostToTheRightFeed() throws Exception
    {
        // Clearing it makes get(0) below this test's own post, whatever earlier tests posted.
        Facebook.feeds.clear();
        signIn();
        facebook.post(POST);
        facebook.recommendApp(POST);
        assertEquals("[login, post, recommendApp]", messages(UNITY).toString());
        assertEquals("I won!", Facebook.feeds.get("me/feed").get(0).getString("message"));
        // "100002" is the fbid in POST, so one of the two calls posts to that user's feed and the
        // other to "me/feed".
        assertEquals("I won!", Facebook.feeds.get("100002/feed").get(0).getString("message"));
    }

    @Test
    public void inviteFriendsOpensTheAppRequestsDialog() throws Exception
    {
        signIn();
        facebook.inviteFriends("{\"message\": \"Play with me\", \"title\": \"Invite\"}");
        assertEquals("[login, inviteFriends]", messages(UNITY).toString());
    }

    @Test
    public void friendsAndUserInfoComeFromTheGraph() throws Exception
    {
        signIn();
        facebook.getFriends();
        facebook.getAppFriends();
        facebook.getUserInfo();
        // Friends come as id;name pairs from the graph file, app friends as ids only, and user
        // info as id, name and email.
        assertEquals("[login, getFriends;100002;Ben Kurz;100003;Clara Lind;100004;David Roth, getAppFriends;100002;100004, "
                + "getUserInfo;100001;Anna Berger;anna.berger@example.com]", messages(UNITY).toString());
    }

    @Test
    public void aCallWithoutASessionSignsInFirstThenRuns() throws Exception
    {
        facebook = (FacebookPlugin) AndroidPlugin.FacebookPlugin;
        facebook.init("app-1");
        // No login is called here, yet only the getUserInfo answer arrives: the plugin signs in
        // itself, without a separate "login" message.
        facebook.getUserInfo();
        assertEquals("[getUserInfo;100001;Anna Berger;anna.berger@example.com]", awaitMessages(UNITY, 1).toString());
    }

    @Test
    public void aCancelledSignInDropsTheCallSoALaterLoginIsJustALogin() throws Exception
    {
        facebook = (FacebookPlugin) AndroidPlugin.FacebookPlugin;
        facebook.init("app-1");
        // authorize resets this flag after one use, so only this sign-in is cancelled.
        Facebook.userCancelsNextSignIn = true;
        facebook.getUserInfo();
        awaitMessages(UNITY, 1);
        facebook.login();
        // The cancelled getUserInfo never runs, so the later login answers just "login".
        assertEquals("[general;cancel, login]", awaitMessages(UNITY, 2).toString());
    }

    @Test
    public void anEmptyPostSendsNothingAndACallBeforeInitIsAnError()
    {
        facebook = (FacebookPlugin) AndroidPlugin.FacebookPlugin;
        // Before init this answers "general;error"; after init, the empty post sends no message at
        // all.
        facebook.getFriends();
        facebook.init("app-1");
        facebook.post("");
        assertEquals("[general;error]", messages(UNITY).toString());
    }
}
