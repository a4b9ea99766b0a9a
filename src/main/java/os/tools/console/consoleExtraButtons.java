/*
 * Decides which extra key buttons the console shows and caches the list in static state shared by
 * all callers. The list is rebuilt lazily: updateButtons only marks it stale, and the next
 * getAllButtons or getShowKeys call runs reloadButtons with that caller's context to read the
 * current preferences. A rebuilt list puts the push pin first, then the enabled built-in keys in
 * table order, then any alias keys, and showExtraKeys records whether anything is left.
 */
package os.tools.console;

import android.content.Context;

import java.util.Vector;

import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

public class consoleExtraButtons {
    /**
     * Whether the last rebuild produced any button; read through getShowKeys, which rebuilds first
     * when the list is stale.
     */
    private static boolean showExtraKeys = true;
    /**
     * Starts true so the first getter call builds the list.
     */
    private static boolean needReload = true;
    /**
     * Full table of built-in keys, each pairing a label resource with the character sequence the
     * key sends; Ctl and Alt send none and are the only entries here with the flags false, true.
     */
    private static consoleExtraButtons$extraButton[] staticButtons =
            new consoleExtraButtons$extraButton[]{
            new consoleExtraButtons$extraButton(R.string.key_ctl, null, false, true),
            new consoleExtraButtons$extraButton(R.string.key_alt, null , false, true),
            new consoleExtraButtons$extraButton(R.string.zt_key_arrowL, "\033[D", true, false),
            new consoleExtraButtons$extraButton(R.string.key_arrowU, "\033[A" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_arrowD, "\033[B" , true, false),
            new consoleExtraButtons$extraButton(R.string.zt_key_arrowR, "\033[C" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_tab, "\t" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_esc, "\033" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_sup, "\033[3~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_del, "\177" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_home,"\033[1~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_end, "\033[4~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_pgplus,"\033[5~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_pgminus,"\033[6~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_ins,"\033[2~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f1,"\033OP" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f2,"\033OQ" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f3,"\033OR" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f4,"\033OS" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f5,"\033[15~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f6,"\033[17~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f7,"\033[18~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f8,"\033[19~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f9,"\033[20~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f10,"\033[21~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f11,"\033[23~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_f12,"\033[24~" , true, false),
            new consoleExtraButtons$extraButton(R.string.key_sys,"\033[32~" , false, false),
            new consoleExtraButtons$extraButton(R.string.key_pause,"\033[34~" , false, false),
    };

    /**
     * Live list handed to callers; each rebuild clears and refills this same object, so a caller
     * that kept it sees later rebuilds.
     */
    private static Vector buttons = new Vector();

    public static Vector getAllButtons(Context context) {
        if (needReload)
            reloadButtons(context);
        return buttons;
    }

    /**
     * Returns the whole table regardless of preferences; the context is not used.
     */
    public static consoleExtraButtons$extraButton[] getExtraButtons(Context context) {
        return staticButtons;
    }

    private static void reloadButtons(Context context) {
        synchronized (buttons) {
            buttons.clear();
            if (Preferences.getShowPushPin())
                buttons.add(new consoleExtraButtons$extraButton(R.string.pushpin, null, false, true));

            if (Preferences.getShowExtraKeys(context))
                for (int i = 0; i < staticButtons.length; i++)
                    if (Preferences.getShowKey(context,context.getString(staticButtons[i].resNameId)))
                        buttons.add(staticButtons[i]);

            // Alias keys are added only once scriptManagerActivity reports it is initialised and
            // their preference is on.
            if (scriptManagerActivity.isInited(null) && Preferences.getShowAliasKeys()) {
                for (consoleExtraButtons$extraButton aliasKey : consoleExtraButtons$PreferencesAliasKeys.getButtons(context)) buttons.add(aliasKey);
            }
            // A push pin with nothing after it is dropped, so with only the pin enabled the list
            // ends empty and showExtraKeys false.
            if (Preferences.getShowPushPin())
                if (buttons.size() == 1) buttons.clear();

            showExtraKeys = (buttons.size() > 0);

            needReload = false;
        }
    }

    public static boolean getShowKeys(Context context) {
        if (needReload)
            reloadButtons(context);
        return showExtraKeys;
    }

    /**
     * Only marks the cache stale, under the same lock the rebuild takes; the work happens in the
     * next getter call.
     */
    public static void updateButtons() {
        synchronized (buttons) {
            needReload=true;
        }
    }

}
