/*
 * Tells the list adapter to redraw its rows, so each row's checked state is read again from the
 * shared selection.
 */
package ch.talnofen.pgam.androidautomagic;

class RefreshAdapterRunnable implements Runnable {
    final ActionRowClickListener owner;

    RefreshAdapterRunnable(ActionRowClickListener owner1) {
        super();
        owner = owner1;
    }

    @Override
    public void run() {
        owner.owner.notifyDataSetChanged();
    }
}
