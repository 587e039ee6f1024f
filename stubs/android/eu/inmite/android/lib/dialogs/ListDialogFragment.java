// Replacement for android-styled-dialogs' list dialog: a support DialogFragment listing strings; a pick goes to the activity's IListDialogListener.
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ListDialogFragment extends DialogFragment {
    private static final String ARG_ITEMS = "items";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = getArguments().getStringArray(ARG_ITEMS);
        return new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof IListDialogListener) {
                            ((IListDialogListener) getActivity()).onListItemSelected(items[which], which);
                        }
                    }
                })
                .create();
    }

    public static class SimpleListDialogBuilder {
        private final FragmentManager mFragmentManager;
        private String[] mItems = new String[0];

        public SimpleListDialogBuilder(Context context, FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public SimpleListDialogBuilder setItems(String[] items) {
            mItems = items;
            return this;
        }

        public DialogFragment show() {
            Bundle args = new Bundle();
            args.putStringArray(ARG_ITEMS, mItems);
            ListDialogFragment dialog = new ListDialogFragment();
            dialog.setArguments(args);
            dialog.show(mFragmentManager, "list_dialog");
            return dialog;
        }
    }
}
