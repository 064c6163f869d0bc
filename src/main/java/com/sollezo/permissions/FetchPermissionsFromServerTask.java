package com.sollezo.permissions;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.tasks.FisRequest;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.NetworkUtils;

import org.json.JSONObject;

/**
 * Fetches the content permissions from the content server (…/v1/apps/&lt;app api_key&gt;/permissions).
 * Without a session token these are the app's default permissions, kept as default_permissions.json
 * with DEFAULT_PERMISSIONS_ETAG; with one (sent as X-Session-Token) the logged attendee's own,
 * kept as permissions.json with PERMISSIONS_ETAG. The stored ETag goes along as If-None-Match, so
 * unchanged permissions cost a 304 and stay as they are. New permissions are installed on the main
 * thread through PermissionsManager.parsePermissions, which tells UPDATE_PERMISSIONS_FINISHED and
 * applies them to the current event. A failed fetch keeps the installed permissions.
 */
public class FetchPermissionsFromServerTask extends AsyncTask<Void, Void, JSONObject>
{
	private final Context context;
	private final boolean sessionTokenMissing;

	private String etag;

	public FetchPermissionsFromServerTask(Context context, boolean sessionTokenMissing)
	{
		this.context = context.getApplicationContext();
		this.sessionTokenMissing = sessionTokenMissing;
	}

	@Override
	protected JSONObject doInBackground(Void... params)
	{
		if (!NetworkUtils.isInternetActivated(this.context)) return null;

		PermissionsManager permissionsManager = PermissionsManager.getInstance(this.context);
		String storedEtag = this.sessionTokenMissing ? permissionsManager.getDefaultPermissionsEtag() : permissionsManager.getPermissionsEtag();

		try
		{
			FisRequest request = new FisRequest(this.context, "permissions").withEtag(storedEtag);
			if (!this.sessionTokenMissing)
			{
				request.withHeader(NetworkingConstants.HTTP_REQUEST_HEADER_SESSION_TOKEN, NetworkingManager.getInstance(this.context).getSessionToken());
			}

			String body = request.fetchString();
			//304: the installed permissions are the newest
			if (body == null) return null;

			this.etag = request.getEtag();
			return new JSONObject(body);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject permissionsJsonObject)
	{
		if (permissionsJsonObject == null) return;

		PermissionsManager permissionsManager = PermissionsManager.getInstance(this.context);
		permissionsManager.parsePermissions(permissionsJsonObject, this.sessionTokenMissing);

		//the ETag is kept in memory and in the app preferences, where the getters fall back to
		if (TextUtils.isEmpty(this.etag)) return;
		String etagKey;
		if (this.sessionTokenMissing)
		{
			permissionsManager.setDefaultPermissionsEtag(this.etag);
			etagKey = NetworkingConstants.DEFAULT_PERMISSIONS_ETAG;
		}
		else
		{
			permissionsManager.setPermissionsEtag(this.etag);
			etagKey = NetworkingConstants.PERMISSIONS_ETAG;
		}
		ApplicationManager.getInstance(this.context).getAppSharedPreferences().edit().putString(etagKey, this.etag).apply();
	}
}
