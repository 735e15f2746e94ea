package state;

import android.content.Context;
import android.preference.PreferenceManager;

/** Whether the random chat is looking for a match ("Y") or not ("N"), for the push handlers. */
public final class StateStore {
    private StateStore() {
    }

    public static void setMatchingState(String state, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("MATCHING_STATE", state).apply();
    }
}
