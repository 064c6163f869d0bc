package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.sollezo.ApplicationManager;
import com.sollezo.push.amazon.AWSConfiguration;
import com.sollezo.push.amazon.AWSCredentialsProviderHolder;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * Gives the push classes the AWS credentials their SNS calls are signed with. With a Cognito
 * identity pool in the bundled app_config.json ("amazon_cognito_identity_pool_id", e.g.
 * "eu-central-1:&lt;guid&gt;") the credentials are the pool's unauthenticated ones, fetched and cached
 * by Cognito behind an AWSCredentialsProviderHolder. Without a pool the requests go unsigned
 * (anonymous credentials), which only an SNS endpoint that needs no signature accepts.
 */
public class AwsCredentialsSource {

    private static final String TAG = "AwsCredentialsSource";

    /**
     * Key of the identity pool id in assets/app_config.json, next to amazon_sns_app_arn.
     */
    public static final String CONFIG_KEY_IDENTITY_POOL_ID = "amazon_cognito_identity_pool_id";

    /**
     * Key of the SNS address in the app configuration package (android_app_config).
     */
    public static final String CONFIG_KEY_SNS_ENDPOINT = "amazon_sns_endpoint";

    private final AWSCredentialsProvider credentialsProvider;

    public AwsCredentialsSource(Context context, ClientConfiguration clientConfiguration) {
        String identityPoolId = readIdentityPoolId(context);

        if (TextUtils.isEmpty(identityPoolId)) {
            Log.i(TAG, "No Cognito identity pool configured, SNS requests are not signed");
            this.credentialsProvider = new AWSCredentialsProvider() {
                @Override
                public AWSCredentials getCredentials() {
                    return new AnonymousAWSCredentials();
                }

                @Override
                public void refresh() {
                }
            };
            return;
        }

        AWSCredentialsProviderHolder holder = new AWSCredentialsProviderHolder();
        holder.setProvider(new CognitoCachingCredentialsProvider(context.getApplicationContext(),
                identityPoolId, getPoolRegion(identityPoolId), clientConfiguration));
        this.credentialsProvider = holder;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * The SNS address the push registration talks to instead of the region's own, from the app
     * configuration package (android_app_config, key amazon_sns_endpoint, e.g. the SNS stand-in of
     * the sample content), or null for the region's SNS endpoint.
     */
    public static String getSnsEndpoint(Context context) {
        try {
            File configFile = new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), "config.json");
            if (!configFile.isFile()) {
                return null;
            }
            JSONObject config = FileUtils.getJSONObjectFromJSONFile(configFile);
            JSONObject values = config.optJSONObject("config") != null ? config.optJSONObject("config") : config;
            String endpoint = values.optString(CONFIG_KEY_SNS_ENDPOINT, "").trim();
            return endpoint.isEmpty() ? null : endpoint;
        } catch (Exception e) {
            Log.w(TAG, "Cannot read the SNS endpoint from the app configuration", e);
            return null;
        }
    }

    private static String readIdentityPoolId(Context context) {
        try {
            String json = ApplicationManager.getInstance(context).getApplicationConfigJsonFromAssets("app_config.json");
            if (json == null) {
                return null;
            }
            JSONObject config = new JSONObject(json);
            return config.isNull(CONFIG_KEY_IDENTITY_POOL_ID) ? null : config.getString(CONFIG_KEY_IDENTITY_POOL_ID).trim();
        } catch (Exception e) {
            Log.w(TAG, "Cannot read the Cognito identity pool from app_config.json", e);
            return null;
        }
    }

    /**
     * A pool id starts with its region ("eu-central-1:…"); an unknown prefix falls back to the
     * push region of AWSConfiguration.
     */
    private static Regions getPoolRegion(String identityPoolId) {
        int colon = identityPoolId.indexOf(':');
        if (colon > 0) {
            try {
                return Regions.fromName(identityPoolId.substring(0, colon));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown region in identity pool id " + identityPoolId);
            }
        }
        return AWSConfiguration.REGION;
    }
}
