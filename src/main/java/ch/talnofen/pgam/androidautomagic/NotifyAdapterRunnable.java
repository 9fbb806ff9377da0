package ch.talnofen.pgam.androidautomagic;

/**
 * Redraws the picker list after a row click, so every row's checkmark shows the new selection.
 */
class NotifyAdapterRunnable implements Runnable {
    final RowClickListener clickListener;

    NotifyAdapterRunnable(RowClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void run() {
        this.clickListener.adapter.notifyDataSetChanged();
    }
}
