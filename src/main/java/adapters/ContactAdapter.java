/*
 * Turns each ContactItem into a row inflated from R.layout.contact, reusing the recycled view when
 * the list passes one in. Every item gets its display name. Only Contact items also get a subtitle
 * and a remote avatar loaded through Glide; other items show the default profile drawable.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdanor.video.chat.R;

import java.util.List;

import entities.Contact;
import entities.ContactItem;

/** A user as a list row or grid cell: picture, name, and country or gender. */
public class ContactAdapter extends ArrayAdapter<ContactItem> {
    /** Told to search the list for a text. */
    public interface SearchCallback {
        void onSearch(String text);
    }

    /**
     * Serves as the base adapter's Context, as the source of the layout inflater, and as the
     * lifecycle owner for Glide loads.
     */
    private final Activity activity;
    private SearchCallback searchCallback;

    public ContactAdapter(Activity activity, List<ContactItem> objects) {
        super(activity, 0, objects);
        this.activity = activity;
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when no recycled row is given; attachToRoot is false because the list
        // attaches the row itself.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.contact, parent, false);
        }
        ContactItem item = getItem(position);
        ((TextView) view.findViewById(R.id.contact_display_name)).setText(item.getDisplayName());
        TextView subtitle = view.findViewById(R.id.contact_subtitle);
        ImageView photo = view.findViewById(R.id.contact_photo);
        String avatarUrl = null;
        if (item instanceof Contact) {
            Contact contact = (Contact) item;
            // The subtitle falls through three sources: the first entry's text if any entries
            // exist, else the country name, else the gender. For example, a contact with no
            // entries and a null country shows its gender.
            subtitle.setText(!contact.getEntries().isEmpty() ? contact.getEntries().get(0).getText()
                    : contact.getCountryName() != null ? contact.getCountryName() : contact.getGender());
            avatarUrl = contact.getAvatarUrl();
        }
        if (avatarUrl != null) {
            Glide.with(activity).load(avatarUrl).placeholder(R.drawable.ic_profile).into(photo);
        } else {
            photo.setImageResource(R.drawable.ic_profile);
        }
        return view;
    }
}
