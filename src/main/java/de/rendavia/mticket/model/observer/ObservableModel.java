package de.rendavia.mticket.model.observer;

/**
 * A model of choices, such as the date slider, that tells its listeners which item was chosen.
 */
public interface ObservableModel {

    interface ModelListener {
        void onItemSelected(int position);
    }
}
