/*
 * Immutable record of one navigation step: which tab, what kind of event, and for URL changes the
 * URL. NavigationTransactionStack stores these to replay history.
 */
package de.alderix.apps.rebuild;

public class NavigationTransaction
{
	public static final String TAG                      = "de.alderix.apps.rebuild.NavigationTransaction";
	private static final boolean LOG = false;
	
	public static final String AUTORELOAD_TYPE          = "AUTORELOAD_TYPE";
	public static final String URL_CHANGED_TYPE         = "NavigationTransaction.URL_CHANGED_TYPE";
	public static final String TAB_CHANGED_TYPE         = "NavigationTransaction.TAB_CHANGED_TYPE";
	public static final String MODALBOX_OPENED_TYPE     = "NavigationTransaction.MODALBOX_OPENED_TYPE";

	/**
	 * Non-URL transactions carry this empty string, so getUrl does not return null for them.
	 */
	public static final String DEFAULT_URL              = "";

	private String url = null;
	private int tabId = 0;
	private String transactionType = null;

	public NavigationTransaction(int tabId, String transactionType)
	{
		this(DEFAULT_URL, tabId, transactionType);
	}
	
	public NavigationTransaction(String url, int tabId, String transactionType)
	{
		this.url = url;
		this.tabId = tabId;
		this.transactionType = transactionType;
	}

  public String getUrl()
  {
    return url;
  }

  public int getTabId()
  {
    return tabId;
  }

  public String getTransactionType()
  {
    return transactionType;
  }
	
	/**
	 * Example: "NavigationTransaction.TAB_CHANGED_TYPE : in 2" for a tab change to tab 2 with the
	 * default URL.
	 */
	@Override
	public String toString()
	{
		return transactionType + " : " + url + " in " + tabId;
	}
}
