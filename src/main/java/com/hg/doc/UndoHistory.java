/*
 * Keeps up to MAX_HISTORY+1 snapshots of the edited document, newest at index 0, with position
 * counting how many steps back from the newest the editor now shows. Edits are batched: the first
 * change snapshots at once and starts a one-second timer, later changes only set pending, and each
 * tick snapshots again if pending, otherwise sets ready.
 */
package com.hg.doc;

public class UndoHistory
{
	protected PageEditor owner;
	public static final int   MAX_HISTORY=4;
	private java.util.ArrayList history=new java.util.ArrayList();
	private int position;
	private static final int DELAY_MS=1000;
	private java.util.Timer timer;
	/**
	 * ready is true while no timer runs, so the next change snapshots at once.
	 */
	private boolean ready=true;
	private boolean pending=false;
	public UndoHistory(PageEditor owner)
	{
		this.owner=owner;
	}
	public void reset()
	{
		history.clear();
		position=0;
	}
	/**
	 * Starts a new history whose first snapshot is the document as loaded, so the first change can
	 * be undone back to it.
	 */
	public void refresh()
	{
		reset();
		takeSnapshot();
	}
	public void changed()
	{
		this.owner.editing =true;
		pending=true;
		if(timer==null) timer=new java.util.Timer();
		if(ready)
		{
			ready=false;
			pending=false;
			takeSnapshot();
			scheduleSnapshot();
		}
	}
	private void scheduleSnapshot()
	{
		timer.schedule(new java.util.TimerTask()
			{
				public void run()
				{
					// The snapshot syncs the editor's content, so it is taken on the event thread
					javax.swing.SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								onTimer();
							}
						});
				}
			},DELAY_MS);
	}
	protected void onTimer()
	{
		if(pending)
		{
			takeSnapshot();
			scheduleSnapshot();
			pending=false;
		}
		else
		{
			ready=true;
		}
	}
	private void takeSnapshot()
	{
		// A snapshot taken after undos drops the newer entries, e.g. position 2 removes indices 0
		// and 1, so the redo steps are lost.
		if(position>0)
		{
			for(int i=0;i<position && !history.isEmpty();i++)
			{
				history.remove(0);
			}
			position=0;
		}
		if(history.size()>MAX_HISTORY)
		{
			history.remove(MAX_HISTORY);
		}
		history.add(0,new DocSnapshot(this));
	}
	public void undo()
	{
		this.owner.editing =true;
		try
		{
			// Steps one older; index size-1 is the oldest state, where undo stops.
			if (position < history.size() - 1)
			{
				DocSnapshot snapshot = (DocSnapshot) history.get(++position);
				snapshot.reload();
			}
		}
		catch (Exception e)
		{
		}
	}
	public void redo()
	{
		this.owner.editing=true;
		try
		{
			if(position>0 && (position<=history.size()))
			{
				DocSnapshot snapshot=(DocSnapshot)history.get(--position);
				snapshot.reload();
			}
		}
		catch(Exception e)
		{
			com.hg.swing.ErrorHandler.showError(e);
        }
	}
}
