/*
 * Refreshes the whole package list so every row's check mark is rebound from the checked array.
 */
package ch.talnofen.pgam.androidautomagic.util;

class RowRedrawTask implements Runnable
{
    final RowClickListener listener;

    RowRedrawTask(RowClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.adapter.notifyDataSetChanged();
    }
}
