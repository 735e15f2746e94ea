/*
 * Builds an alert dialog with the agreement title and text and agree and cancel buttons, each
 * given the listener passed to newInstance.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdanor.video.chat.R;

/** The user agreement; the listeners (either may be null) hear the answer. */
public class AgreementDialogFragment extends DialogFragment {
    /**
     * Held only in fields, not in the arguments bundle, so a fragment the system rebuilds after
     * recreation has both listeners null and its buttons just close the dialog.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public static AgreementDialogFragment newInstance(DialogInterface.OnClickListener positiveListener,
                                                      DialogInterface.OnClickListener negativeListener) {
        // Created through this factory so that the listeners are set before onCreateDialog runs.
        AgreementDialogFragment fragment = new AgreementDialogFragment();
        fragment.positiveListener = positiveListener;
        fragment.negativeListener = negativeListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.agreement_title)
                .setMessage(R.string.agreement_text)
                .setPositiveButton(R.string.agree, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener)
                .create();
    }
}
