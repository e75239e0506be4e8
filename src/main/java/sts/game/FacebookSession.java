/*
 * Drives a Facebook SDK login for the game and reports the outcome to Jni. Once the session opens,
 * three asynchronous Graph calls run in a fixed order: a me request for the user id, then
 * me/apprequests, then me/friends. Each completion callback starts the next call and carries the
 * uid, token and earlier results forward. A failure in any callback, a closed session or a logout
 * ends in onLoginResult(false), and only the friends callback reports success. Requests and
 * dialogs are posted to the UI thread, while login, request and friend notifications are queued on
 * the render view.
 */
package sts.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

import sts.game.GameActivity.Jni;

public class FacebookSession
{
    /**
     * Gates debugLog; while false, none of the progress and failure messages reach the log.
     */
    private final static boolean ms_debug = false;

    /**
     * Typed view over one entry of the me/apprequests reply, which is fetched with fields
     * id,from,data; onLoginResult reads the sender id from the "id" key of getFrom().
     */
    public interface RequestData extends GraphObject
    {
        public String getData();
        public JSONObject getFrom();
        public String getId();
    }

    /**
     * Friend entry from me/friends, fetched with fields id,name,installed,picture; onLoginResult
     * reads the picture URL from its data.url path.
     */
    public interface FriendData extends GraphUser
    {
        public JSONObject getPicture();
    }

    private GameActivity m_activity;
    /**
     * Assigned and cleared on the UI thread by init, login, logout and a failed credentials call;
     * null means no usable session, and the request helpers copy it into a local before posting so
     * the posted work keeps the session seen at call time.
     */
    private Session m_facebookSession;
    /**
     * Written only in a successful onLoginResult event, so it is null until a full login has
     * completed; consumeRequest appends it to the request id.
     */
    private String m_facebookUid;

    /**
     * First step of the login chain, started by requestCredentials once the session is open.
     */
    public class CredentialsRequestCompletionCallback implements Request.GraphUserCallback
    {
        @Override public void onCompleted( GraphUser user, Response response )
        {
            String uid = null;
            String authToken = null;

            // A reply that arrives after the active session was replaced or cleared is treated as
            // a failure, so results are never attributed to a different session.
            if ( m_facebookSession == Session.getActiveSession() )
            {
                if ( user != null )
                {
                    uid = user.getId();
                    authToken = m_facebookSession.getAccessToken();

                    if ( uid == null )
                    {
                        debugLog( "fb credentials null uid" );
                    }
                    else if ( uid.equals( "" ) )
                    {
                        // An empty id is handled like a missing one, so the failure branch below
                        // runs.
                        uid = null;
                        debugLog( "fb credentials empty uid" );
                    }
                }
                else
                    debugLog( "fb credentials null user" );
            }
            else
                debugLog( "fb credentials session mismatch" );

            if ( uid != null )
            {
                debugLog( "fb credentials success (uid:" + uid + ")" );

                requestRequests( uid, authToken );
            }
            else
            {
                // Closing and clearing the token stops the same cached credentials from being
                // reopened by a later init, and the null makes hasPermission, request and
                // consumeRequest do nothing.
                if ( m_facebookSession != null )
                    m_facebookSession.closeAndClearTokenInformation();
                m_facebookSession = null;

                // The error may be null here, because a session mismatch or a bad uid fails
                // without a Graph error; "unknown" covers that case.
                FacebookRequestError error = response.getError();
                debugLog( "fb credentials failure: " + (error != null ? error.toString() : "unknown") );

                onLoginResult( false, null, null, null, null );
            }
        }
    }

    /**
     * Second step: receives the pending app requests and, on success, hands them with the uid and
     * token to requestFriends.
     */
    public class RequestsRequestCompletionCallback implements Request.Callback
    {
        private final String m_uid;
        private final String m_authToken;

        RequestsRequestCompletionCallback( String uid, String authToken )
        {
            m_uid = uid;
            m_authToken = authToken;
        }

        @Override public void onCompleted( Response response )
        {
            GraphObjectList<RequestData> requests = null;

            FacebookRequestError error = response.getError();
            if ( error == null )
            {
                // A reply without a graph object or without a data list leaves requests null; with
                // no Graph error, that is logged as a casting failure.
                GraphMultiResult multiResult = response.getGraphObjectAs( GraphMultiResult.class );
                GraphObjectList<GraphObject> data = multiResult == null ? null : multiResult.getData();
                if ( data != null )
                    requests = data.castToListOf( RequestData.class );
            }

            if ( requests != null )
            {
                debugLog( "fb requests success" );

                requestFriends( m_uid, m_authToken, requests );
            }
            else
            {
                if ( error == null )
                    debugLog( "fb requests failure: result casting" );
                else
                    debugLog( "fb requests failure: " + error.toString() );

                onLoginResult( false, null, null, null, null );
            }
        }
    }

    /**
     * Last step of the chain and the only place that reports a successful login, passing the uid,
     * token, requests and friends to onLoginResult.
     */
    public class FriendsRequestCompletionCallback implements Request.Callback
    {
        private final String m_uid;
        private final String m_authToken;
        private final List<RequestData> m_requests;

        FriendsRequestCompletionCallback( String uid, String authToken, List<RequestData> requests )
        {
            m_uid = uid;
            m_authToken = authToken;
            m_requests = requests;
        }

        @Override public void onCompleted( Response response )
        {
            GraphObjectList<FriendData> friends = null;

            FacebookRequestError error = response.getError();
            if ( error == null )
            {
                GraphMultiResult multiResult = response.getGraphObjectAs( GraphMultiResult.class );
                GraphObjectList<GraphObject> data = multiResult == null ? null : multiResult.getData();
                if ( data != null )
                    friends = data.castToListOf( FriendData.class );
            }

            if ( friends != null )
            {
                debugLog( "fb friends success" );

                onLoginResult( true, m_uid, m_authToken, m_requests, friends );
            }
            else
            {
                if ( error == null )
                    debugLog( "fb friends failure: result casting" );
                else
                    debugLog( "fb friends failure: " + error.toString() );

                onLoginResult( false, null, null, null, null );
            }
        }
    }

    /**
     * Reports the people a request dialog was sent to. It joins the values of every key starting
     * with "to[" in key-set order, so {to[0]:"11", to[1]:"22"} gives "11,22".
     */
    public class RequestSendCompletionCallback implements WebDialog.OnCompleteListener
    {
        private final String m_type;

        RequestSendCompletionCallback( String type )
        {
            m_type = type;
        }

        @Override public void onComplete( Bundle values, FacebookException error )
        {
            // A cancelled dialog gives an error or no values, and then nothing is reported to Jni.
            if ( values != null && error == null )
            {
                String recipients = "";
                for( String key : values.keySet() )
                {
                    if ( key.startsWith( "to[" ) )
                    {
                        if ( recipients.length() > 0 )
                            recipients += ",";
                        recipients += values.getString( key );
                    }
                }

                // A dialog that returned no recipients sends no event.
                if ( recipients.length() > 0 )
                {
                    debugLog( "fb request type:" + m_type + " recipients:" + recipients );

                    // The anonymous Runnable needs an effectively final copy of the string it
                    // captures.
                    final String recipientsCopy = recipients;

                    // Queued on the render view so that Jni is called there and not on the UI
                    // thread that runs the dialog callback.
                    m_activity.getRenderView().queueEvent( new Runnable()
                    {
                        @Override public void run()
                        {
                            Jni.onFacebookRequestSent( m_type, recipientsCopy );
                        }
                    } );
                }
            }
        }
    }

    /**
     * Session state listener used by init and login. An opened session starts the credentials
     * chain and a closed one reports a logout, while other states, such as opening, are ignored.
     */
    public class DefaultStatusCallback implements Session.StatusCallback
    {
        @Override
        public void call( Session session, SessionState state, Exception exception )
        {
            debugLog( "FacebookSession.DefaultStatusCallback.call: session status changed to " + state.toString() );

            if ( state.isOpened() )
            {
                requestCredentials();
            }
            else if ( state.isClosed() )
            {
                onLoginResult( false, null, null, null, null );
            }
        }
    }

    FacebookSession( GameActivity activity )
    {
        m_activity = activity;
    }

    /**
     * Pause and resume bracket app-event tracking, but only when Jni says install tracking is
     * enabled.
     */
    public void onPause()
    {
        if ( Jni.getFacebookInstallTrackingEnabled() )
            AppEventsLogger.deactivateApp( m_activity );
    }

    public void onResume()
    {
        if ( Jni.getFacebookInstallTrackingEnabled() )
            AppEventsLogger.activateApp( m_activity );
    }

    /**
     * Tries to reopen a session from cached credentials without showing login UI (allowLoginUI
     * false). An open session triggers DefaultStatusCallback, and otherwise a failure is reported
     * at once so the game always hears something.
     */
    public void init( final List<String> permissions )
    {
        m_activity.runOnUiThread( new Runnable()
        {
            @Override public void run()
            {
                // This calls the DefaultStatusCallback.call() method automatically if the session is open (otherwise pure luck in finding out when).
                m_facebookSession = Session.openActiveSession( m_activity, false, permissions, new DefaultStatusCallback() );

                // If there's no session, that means there's no credentials and the call method won't get called so this is the only notification available.
                if ( m_facebookSession == null || !m_facebookSession.isOpened() )
                    onLoginResult( false, null, null, null, null );
            }
        } );
    }

    /**
     * Reuses an open session by rerunning the credentials chain; otherwise it opens one with login
     * UI allowed, and the result arrives through onActivityResult and DefaultStatusCallback.
     */
    public void login( final List<String> permissions )
    {
        m_activity.runOnUiThread( new Runnable()
        {
            @Override public void run()
            {
                // We already have a session.
                if ( m_facebookSession != null && m_facebookSession.isOpened() )
                {
                    requestCredentials();
                }
                else
                {
                    m_facebookSession = Session.openActiveSession( m_activity, true, permissions, new DefaultStatusCallback() );
                }
            }
        } );
    }

    /**
     * Clears the cached token and always reports a logout, even when no session existed.
     */
    public void logout()
    {
        m_activity.runOnUiThread( new Runnable()
        {
            @Override public void run()
            {
                if ( m_facebookSession != null )
                {
                    m_facebookSession.closeAndClearTokenInformation();
                    m_facebookSession = null;
                }

                onLoginResult( false, null, null, null, null );
            }
        } );
    }

    /**
     * Returns false when there is no session.
     */
    public boolean hasPermission( String name )
    {
        return m_facebookSession != null && m_facebookSession.isPermissionGranted( name );
    }

    /**
     * Does nothing without a session; the permission dialog's result comes back through
     * onActivityResult.
     */
    public void requestNewReadPermissions( final List<String> permissions )
    {
        if ( m_facebookSession != null )
        {
    		Session.NewPermissionsRequest readRequest = new Session.NewPermissionsRequest( m_activity, permissions );
    		m_facebookSession.requestNewReadPermissions( readRequest );
        }
    }

    /**
     * Shows a request dialog built from the caller's parameters and does nothing without a
     * session. The "frictionless" entry is written after the copy, so it overrides a caller value
     * for the same key; type is kept only to label the later onFacebookRequestSent call.
     */
    public void request( final String type, final Map<String,String> params )
    {
        m_activity.runOnUiThread( new Runnable()
        {
            @Override public void run()
            {
                if ( m_facebookSession != null )
                {
                    // Convert parameters into needed types.
                    Bundle paramsBundle = new Bundle();
                    // Each Map entry becomes a string extra, because the dialog builder takes a
                    // Bundle.
                    for ( Entry<String,String> param : params.entrySet() )
                        paramsBundle.putString( param.getKey(), param.getValue() );

                    // Ask for a frictionless dialog experience.
                    paramsBundle.putString( "frictionless", "1" );

                    // Setup the request dialog.
                    WebDialog.RequestsDialogBuilder requestsDialogBuilder = new WebDialog.RequestsDialogBuilder( m_activity, Session.getActiveSession(), paramsBundle );
                    requestsDialogBuilder.setOnCompleteListener( new RequestSendCompletionCallback( type ) );

                    // Show the request dialog.
                    requestsDialogBuilder.build().show();
                }
            }
        } );
    }

    /**
     * Deletes a received app request through the Graph path "<id>_<uid>", so id "123" with uid
     * "456" deletes "123_456". The session and path are captured before the thread hop, and
     * nothing is sent without a session.
     */
    public void consumeRequest( String id )
    {
        final Session session = m_facebookSession;
        final String request = id + "_" + m_facebookUid;

        if ( session != null )
        {
            m_activity.runOnUiThread( new Runnable()
            {
                @Override public void run()
                {
                    new Request( session, request, null, HttpMethod.DELETE ).executeAsync();
                }
            } );
        }
    }

    /**
     * Has to be forwarded from the activity so that a login or permission dialog can finish and
     * update the session state.
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Activity started by Facebook calls will result in this being called.
        if ( m_facebookSession != null )
            m_facebookSession.onActivityResult( m_activity, requestCode, resultCode, data );
    }

    /**
     * Starts the chain with a me request on the UI thread; with no session nothing is sent and no
     * result is reported.
     */
    private void requestCredentials()
    {
        final Session session = m_facebookSession;
        if ( session != null )
        {
            m_activity.runOnUiThread( new Runnable()
            {
                @Override public void run()
                {
                    // Do a me call via the session.  This will invoke the onCompleted Credentials method when it's done. 
                    Request.newMeRequest( session, new CredentialsRequestCompletionCallback() ).executeAsync();
                }
            } );
        }
    }

    /**
     * Fetches the pending app requests for the current user, limited to the id, from and data
     * fields that RequestData reads.
     */
    private void requestRequests( final String uid, final String authToken )
    {
        final Session session = m_facebookSession;
        if ( session != null )
        {
            m_activity.runOnUiThread( new Runnable()
            {
                @Override public void run()
                {
                    Bundle parameters = new Bundle();
                    parameters.putString( "fields", "id,from,data" );

                    new Request( session, "me/apprequests", parameters, HttpMethod.GET, new RequestsRequestCompletionCallback( uid, authToken ) ).executeAsync();
                }
            } );
        }
    }

    /**
     * Fetches the user's friends with the fields FriendData and onLoginResult read, passing the
     * requests through to the final callback.
     */
    private void requestFriends( final String uid, final String authToken, final List<RequestData> requests )
    {
        final Session session = m_facebookSession;
        if ( session != null )
        {
            m_activity.runOnUiThread( new Runnable()
            {
                @Override public void run()
                {
                    Bundle parameters = new Bundle();
                    parameters.putString( "fields", "id,name,installed,picture" );

                    new Request( session, "me/friends", parameters, HttpMethod.GET, new FriendsRequestCompletionCallback( uid, authToken, requests ) ).executeAsync();
                }
            } );
        }
    }

    /**
     * All login outcomes meet here and are handled on the render view. Success records the uid,
     * calls onFacebookLogin, feeds each request and each friend, then calls
     * onFacebookLoginComplete last so the game knows the feed is finished; failure calls only
     * onFacebookLogout.
     */
    private void onLoginResult( final boolean success, final String uid, final String authToken, final List<RequestData> requests, final List<FriendData> friends )
    {
        m_activity.getRenderView().queueEvent( new Runnable()
        {
            @Override public void run()
            {
                if ( success )
                {
                    m_facebookUid = uid;

                    Jni.onFacebookLogin( uid, authToken );

                    // Feed requests.
                    if ( requests != null )
                    {
                        for ( RequestData data : requests )
                        {
                            // If for some reason the from id isn't valid, then it can't be used so just don't feed this request.
                            try
                            {
                                // A request whose from object is null or lacks an "id" throws here
                                // and is skipped, and the loop goes on with the rest.
                                Jni.onFacebookRequest( data.getId(), data.getFrom().getString( "id" ), data.getData() );
                            }
                            catch( Exception ex )
                            {
                            }
                        }
                    }

                    // Feed friends.
                    if ( friends != null )
                    {
                        for ( FriendData data : friends )
                        {
                            // Null entries and unnamed friends are dropped before any decoding.
                            if ( data != null && data.getName() != null )
                            {
                                // Friends whose name or picture can't be read are skipped.
                                try
                                {
                                    byte[] name;
                                    // The name is passed to Jni as UTF-8 bytes instead of a Java
                                    // String.
                                    name = data.getName().getBytes( "UTF-8" );

                                    // A friend without a picture.data.url entry throws and is
                                    // skipped.
                                    String profilePicUrl = data.getPicture().getJSONObject( "data" ).getString( "url" );

                                    Jni.onFacebookFriend( data.getId(), name, profilePicUrl );
                                }
                                catch( Exception ex )
                                {
                                }
                            }
                        }
                    }

                    Jni.onFacebookLoginComplete();
                }
                else
                {
                    Jni.onFacebookLogout();
                }
            }
        } );
    }

    /**
     * Tags messages with the package name and writes them only when ms_debug is set.
     */
    private void debugLog( String message )
    {
        if ( ms_debug )
            Log.d( m_activity.getPackageName(), message );
    }
}
