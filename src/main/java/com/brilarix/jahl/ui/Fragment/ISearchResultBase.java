/*
 * Lets a search-result list take a new batch of users and stop its refresh progress bar.
 */
package com.brilarix.jahl.ui.Fragment;

import com.brilarix.jahl.msg.UserSearchResult;

import java.util.ArrayList;

public interface ISearchResultBase {

	public abstract void update(ArrayList<UserSearchResult> list);

	public abstract void stopRefreshProgressBar();
}
