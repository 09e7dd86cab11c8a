/*
 * Process-wide cache of the item ids the user has liked, with an optional listener that is told
 * about each new like. As a login listener, it empties the cache on both login and logout.
 */
package com.zalreto;

import com.zalreto.panorama.loader.LoginHelper;

import java.util.HashMap;

public class LikesHelper implements LoginHelper.LoginListener {
	public static LikesHelper instance = new LikesHelper();
	public static interface LikeListener {
		void onLiked( int id );
	}
	public LikeListener likeListener;
	public HashMap<Integer, Boolean> knownLikes = new HashMap<Integer, Boolean>();
	
	public void clearLikes() {
		knownLikes.clear();
	}
	
	public void setLike( int id ) {
		knownLikes.put(id, true );
		if ( likeListener != null ) {
			likeListener.onLiked(id);
		}
	}
	
	/**
	 * Ids that were never set read as false.
	 */
	public boolean isLiked( int id ) {
		Boolean result = knownLikes.get(id);
		if ( result == null ) {
			return false;
		}
		return result;
	}

	@Override
	public void onLogin() {
		clearLikes();
	}

	@Override
	public void onLogout() {
		clearLikes();
	}
}
