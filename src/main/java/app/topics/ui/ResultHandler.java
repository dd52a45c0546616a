/*
 * Receives the space picked in a dialog, closes that dialog and switches to the space unless it is
 * already current. The switch either opens the space straight away or hands it to the drawer,
 * depending on suspension status.
 */
package app.topics.ui;

import java.util.Objects;

import androidx.appcompat.app.AlertDialog;

import callback.ResultCallback;

import app.db.CurrentSpace;

import app.chat.model.Space;

import app.suspension.SuspensionNotifier;

import app.main.AppUtils;

public final class ResultHandler implements ResultCallback {
    public final AlertDialog dialog;
    public final MainScreenDependencies owner;

    public ResultHandler(AlertDialog dialog, MainScreenDependencies owner) {
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public final void accept(Object result) {
        Space space = (Space) result;
        this.dialog.dismiss();
        // Picking the space that is already current only closes the dialog.
        if (!Objects.equals(space.key, CurrentSpace.getCurrentSpaceKey())) {
            boolean dialogShown = SuspensionNotifier.suspensionDialogShown;
            boolean cutoffPassed = SuspensionNotifier.SuspensionHelper.isRenewalCutoffPassed();
            // Both conditions must hold to open directly. If the renewal cutoff has passed or the
            // space asks for its suspension page, selection goes through the drawer instead.
            if (!cutoffPassed && !space.showSuspensionPage) {
                AppUtils.openSpace(this.owner.activity, space.key, space.name);
            } else {
                this.owner.activity.drawerContent.selectSpace(space);
            }
        }
    }
}
