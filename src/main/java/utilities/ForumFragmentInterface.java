/*
 * Callback contract with separate no-argument notifications for save and add clicks.
 */
package utilities;

public interface ForumFragmentInterface {

    void onSaveClicked ();
    void onAddClicked ();
}
