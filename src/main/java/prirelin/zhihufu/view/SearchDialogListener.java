/*
 * Callbacks from SearchDialog for its dismissal and for the chosen UserList entry.
 */
package prirelin.zhihufu.view;

import prirelin.zhihufu.bean.UserList;

public interface SearchDialogListener {
    void onDismiss();

    void onSelectModel(UserList model);
}
