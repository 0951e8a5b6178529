import javax.microedition.lcdui.Canvas;

/**
 * Helper thread that controls repaints and other screen updates.
 *
 */
public final class UpdateThread extends Thread
{
    /**
     * Whether a screen switch is pending.
     */
    public static boolean switchPending;

    /**
     * List of Items that have background tasks pending.
     */
    private static ItemList tasks;

    /**
     * Runs the update loop.
     */
    public final void run()
    {
        // Starts at 100 ms. A pass with no screen raises it to 300, and only an animation repaint
        // brings it back to 100, so a static screen keeps the last value.
        long sleepTime = 100;
        while (true)
        {
            try
            {
                // sleep -- lowest sleep time depends on how much time the
                // device needs to perform a repaint, otherwise CPU load will
                // unnecessarily go very high
                Thread.sleep(sleepTime);
                Canvas c = null;
                if ((c = Labels.currentScreen) != null)
                {
                    // The current screen must be a MenuCanvas. Any other Canvas throws here, and
                    // the pass ends in the Throwable handler below.
                    if (((MenuCanvas) c).hasPendingUpdates())
                    {
                        c.repaint();
                        // since we've done a repaint, we don't need to wait long
                        // to perform the next one
                        sleepTime = 100;
                    }
                    
                    if (tasks != null)
                    {
                        Object[] items = tasks.items;
                        Item item;
                        // The scan stops at the first null slot of the backing array.
                        for (int k = 0; k < items.length && (item = (Item) items[k]) != null; k++)
                        {
                            if (item.updateContent())
                            {
                                item.repaint();
                            }
                        }
                    }
                    
                    // If a switch is pending and the display no longer shows this canvas, clearing
                    // currentScreen sends the next pass into the else branch, which performs the
                    // switch.
                    if (switchPending && Labels.display.getCurrent() != c)
                    {
                        // the screen changed out from under us
                        Labels.currentScreen = null;
                    }

                }
                else
                {
                    if (switchPending)
                    // We have a pending screen change
                    {
                        Labels.switchScreen();
                        switchPending = false;
                    }

                    // no screen to update, so poll less often
                        sleepTime = 300;
                }
            }
            catch (InterruptedException e) {}
            catch (Throwable t){t.printStackTrace();}
        }
    }

    /**
     * Postpones handling of a particular background task to the update thread.
     * @param task the item that needs background task handling.
     */
    public static void addTask(Item task)
    {
        if (tasks == null)
        {
            tasks = new ItemList();
        }
        if (!tasks.contains(task)) 
        // make sure not to add duplicates, always check first that the task is not already present on the list
        {
            tasks.add(task);
            
        }
    }
    
    /**
     * Undoes a previously requested background task. 
     * @param task the item that needs background task handling
     */ 
    public static void removeTask(Item task)
    {
        if (tasks!=null)
        {
            tasks.remove(task);
        }
    }
}
