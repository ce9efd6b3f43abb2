/*
 * Bounded back-history of NavigationTransaction entries. Callers push URL, tab, modal-box and
 * autoreload events and pop them to go back. When the stack is full, the oldest entry is dropped,
 * and an empty stack pops as a return to tab 0.
 */
package de.alderix.apps.rebuild;

import android.util.Log;

import java.util.Iterator;
import java.util.Stack;

public class NavigationTransactionStack
{
	public static final String TAG = "de.alderix.apps.rebuild.NavigationTransactionStack";
	private static final boolean LOG = false;

	private Stack<NavigationTransaction> transactions = null;

	public NavigationTransactionStack()
	{
		transactions = new Stack<NavigationTransaction>();
	}
	
	public boolean empty()
	{
		return size() == 0;
	}
	
	public int size()
	{
		return transactions.size();
	}
	
	@Override
	public String toString()
	{
		if(transactions.size() == 0)
			return "empty history";
		
		Iterator<NavigationTransaction> iter = transactions.iterator();
		String result = "";
		
		while(iter.hasNext())
		{
			result += iter.next().toString() + ";\n";
		}
		
		return result;
	}

	public void urlChanged(String newUrl, int tabId)
	{
		// always append a timestamp to the url
		if(newUrl.contains("?"))
		{
			newUrl = newUrl + "&apptime=" + System.currentTimeMillis();
		}
		else
		{
			newUrl = newUrl + "?apptime=" + System.currentTimeMillis();
		}

		push(new NavigationTransaction(newUrl, tabId, NavigationTransaction.URL_CHANGED_TYPE));
	}

	public void tabChanged(int tabId)
  {
    push(new NavigationTransaction(tabId, NavigationTransaction.TAB_CHANGED_TYPE));
  }

  public void modalBoxOpened(int tabId)
  {
    push(new NavigationTransaction(tabId, NavigationTransaction.MODALBOX_OPENED_TYPE));
  }

	public void autoReload(int tabId)
	{
		push(new NavigationTransaction(tabId, NavigationTransaction.AUTORELOAD_TYPE));
	}

	/**
	 * Drops the bottom (oldest) entry when the size reaches OmConstants.MAX_HISTORY_SIZE, so the
	 * stack never grows beyond that limit.
	 */
	private void push(NavigationTransaction t)
	{
		if(transactions.size() >= OmConstants.MAX_HISTORY_SIZE)
			transactions.removeElementAt(0);

		transactions.push(t);
		
		Log.d("History: push()", t.toString());
	}

  /**
   * Never throws on empty: it then returns a fresh tab-change to tab 0 so callers always get a
   * usable target.
   */
  public NavigationTransaction pop()
  {
    NavigationTransaction t;

		if (!transactions.isEmpty())
		{
    	t = transactions.pop();
		}
		else // reset to beginning (index = 0, type tabChanged)
		{
			t = new NavigationTransaction(0, NavigationTransaction.TAB_CHANGED_TYPE);
		}

    Log.d("History: pop()", t.toString());

    return t;
  }
	
	/**
	 * Type strings are compared by identity, so pass the NavigationTransaction constants rather
	 * than equal strings built elsewhere.
	 */
	public boolean nextTransactionIsOfType(String type)
	{
		return !transactions.isEmpty()&&(transactions.peek().getTransactionType() == type);
	}

  public boolean isEmpty()
  {
    return transactions.isEmpty();
  }

	public boolean isModalBoxOpen()
	{
		return !transactions.isEmpty()&&(transactions.peek().getTransactionType() == NavigationTransaction.MODALBOX_OPENED_TYPE);
	}

	/**
	 * Pops only when the top entry is a modal-box entry and reports whether it did, so a back
	 * action can close the box first.
	 */
	public boolean removeModalBoxOpenedIfPresent()
	{
		boolean modalBoxOpen = isModalBoxOpen();

		if (modalBoxOpen) pop();

		return modalBoxOpen;
	}

  /**
   * Example: top entries TAB(tab 2) then TAB(tab 5) with newTabId 2 are both popped, since
   * switching back to tab 2 undoes them; fewer than two entries or any other type leaves the stack
   * unchanged.
   */
  protected void optimizeTransactionHistory(int newTabId)
  {
    int nTransactions = transactions.size();

    if(nTransactions < 2)
      return;

    // get last two elements and compare the tabIds
    NavigationTransaction t1 = transactions.elementAt(nTransactions-1);
    NavigationTransaction t2 = transactions.elementAt(nTransactions-2);

    if(newTabId == t2.getTabId())
    {
      // removes the last two entries,
      if((t1.getTransactionType()          == NavigationTransaction.TAB_CHANGED_TYPE) &&
         (t2.getTransactionType()          == NavigationTransaction.TAB_CHANGED_TYPE))
      {
        transactions.pop();
        transactions.pop();
      }
    }

		Log.d("History optimization", "removed redundant tab changes");
  }
}
