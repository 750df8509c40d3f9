package de.norlalin.htd.android.lib.ui;

import android.view.View;

import de.norlalin.htd.android.lib.task.MnoAvailabilityTask;

/**
 * Mobile-operator billing: first asks whether it is available for this operator.
 */
class MnoButtonListener implements View.OnClickListener {
    final SelectPaymentFragment owner;

    MnoButtonListener(SelectPaymentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.taskRunner = new MnoAvailabilityTask(owner);
        owner.taskRunner.execute();
    }
}
