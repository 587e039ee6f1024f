// Replacement for android-styled-dialogs' list listener: the activity that gets the picked item of a ListDialogFragment.
package eu.inmite.android.lib.dialogs;

public interface IListDialogListener {
    void onListItemSelected(String value, int number);
}
