/*
 * Callbacks a settings page receives when the pager selection changes.
 */
package ui;

public interface ViewpagerOnPageChanged {
    void onPageChanged(int position);
    void onPageOpened();
    void onPageClosed();
}
