package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollezo.LocalizationManager;

/**
 * Builds the plain rows of the settings screens (support information, legal, developer options):
 * a title with an optional text below it, no stored value.
 */
public class InfoPreferenceFactory {

    private InfoPreferenceFactory() {
    }

    /**
     * An information row showing value under title (nothing when the value is empty). A selectable
     * row with a value copies the value to the clipboard when touched, so identifiers such as the
     * device token can be handed to support; a caller may set its own click listener instead.
     */
    public static Preference createPreference(final Activity activity, String title, final String value, boolean selectable) {
        Preference preference = new Preference(activity);
        preference.setTitle(title);
        preference.setPersistent(false);
        if (!TextUtils.isEmpty(value)) {
            preference.setSummary(value);
        }
        preference.setSelectable(selectable);

        if (selectable && !TextUtils.isEmpty(value)) {
            preference.setOnPreferenceClickListener(p -> copyToClipboard(activity, title, value));
        }
        return preference;
    }

    /**
     * A row that leads somewhere (a legal text, the licences, a system page): the caller sets the
     * click listener. The summary is shown under the title when given.
     */
    public static Preference createInfoPreference(Activity activity, String title, String summary, boolean selectable) {
        Preference preference = new Preference(activity);
        preference.setTitle(title);
        preference.setPersistent(false);
        if (!TextUtils.isEmpty(summary)) {
            preference.setSummary(summary);
        }
        preference.setSelectable(selectable);
        return preference;
    }

    private static boolean copyToClipboard(Activity activity, String label, String value) {
        if (activity == null) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        Toast.makeText(activity, LocalizationManager.getString("copied_to_clipboard"), Toast.LENGTH_SHORT).show();
        return true;
    }
}
