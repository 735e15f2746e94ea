package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/** Address suggestions for a text field, filtered as the user types. */
public class SuggestionAdapter extends ArrayAdapter<String> {
    public SuggestionAdapter(Context context, int layout, List<String> suggestions) {
        super(context, layout, suggestions == null ? new ArrayList<String>() : new ArrayList<>(suggestions));
    }
}
