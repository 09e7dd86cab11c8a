/*
 * Tracks whether the user is logged in and signs in through WebApiAccessor, either with
 * credentials stored by SettingsHelper or with ones passed to tryLogin, which are saved when they
 * succeed. init creates the shared static instance, and the static uiProvider must be set before
 * requireLogin reaches its interactive branch. Each instance makes at most one login request from
 * stored credentials; callers that arrive while it is pending are queued in tryLoginWaiters and
 * all get its single result. Every change of loggedIn goes through setLoggedIn, which notifies the
 * registered LoginListeners.
 */
package com.zalreto.panorama.loader;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zalreto.WebApiAccessor;
import com.zalreto.utils.SettingsHelper;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.Cancellable;

import java.util.ArrayList;
import java.util.LinkedList;

public class LoginHelper {
	private static final String LOG_TAG = LoginHelper.class.getName();
	
	public static LoginHelper instance;
	
	public static LoginUiProvider uiProvider;
	public static FragmentActivity currentActivity;
	
	private ArrayList<LoginListener> loginListeners = new ArrayList<LoginHelper.LoginListener>();
	
	public static void init(Context context){
		instance = new LoginHelper(context);
	}
	private Context context;
	private WebApiAccessor webApiAccessor;
	
	public LoginHelper(Context context){
		this.context = context;
		AsyncContext asyncContext = new AsyncContext();
		webApiAccessor = new WebApiAccessor(context, asyncContext);
	}
	
	private boolean loggingIn;
	private LinkedList<Action<Boolean>> tryLoginWaiters = new LinkedList<Action<Boolean>>();
	
	public boolean tryLoginStored(final Action<Boolean> onCompleted){
		Log.v(LOG_TAG, "Enter tryLoginStored");
		if (loggedIn){
			// Callers must check isLoggedIn first.
			throw new RuntimeException("check if user is logged in before calling this.");
		}
		
		// Once the stored login has been tried and nothing is pending, this returns false and
		// never calls onCompleted.
		if (triedLoggingInStored && tryLoginWaiters.size() == 0){
			return false;
		}
		
		loggingIn = true;
		triedLoggingInStored = true;
		SettingsHelper settings = new SettingsHelper(this.context);
		String username = settings.getUsername();
		String password = settings.getPassword();
		
		// Missing credentials are reported at once, and triedLoggingInStored stays set, so later
		// calls return false straight away.
		if (username == null || password == null){
			onCompleted.run(false);
			return false;
		}
		
		tryLoginWaiters.add(onCompleted);
		// Only the first queued caller starts the request; later callers during a pending request
		// just join the queue and get its result.
		if (tryLoginWaiters.size() != 1){
			return true;
		}
		
		webApiAccessor.tryLogin(username, password, new Action<String>(){
			@Override
			public void run(String obj) {
				loggingIn = false;
				// WebApiAccessor signals success with a null string; any non-null value counts as
				// a refused login.
				boolean isOk = obj == null;
				setLoggedIn(isOk);
				
				// onCompleted is among the waiters, so it is notified here
				for(Action<Boolean> onResult : tryLoginWaiters){
					onResult.run(isOk);
				}
				tryLoginWaiters.clear();
			}
		}, new Action<Exception>(){
			public void run(Exception obj) {
				// A failed request reports false to every waiter and leaves loggedIn unchanged.
				loggingIn = false;
				for(Action<Boolean> onResult : tryLoginWaiters){
					onResult.run(false);
				}
				tryLoginWaiters.clear();
			};
		});
		
		return true;
	}

	public void logOut() {
		SettingsHelper settings = new SettingsHelper(this.context);
		// Only the password is removed; the stored username is kept.
		settings.clearPassword();
		webApiAccessor.logOut();
		setLoggedIn(false);
	}

	/**
	 * A null result marks the user logged in and saves these credentials; onCompleted gets the
	 * result either way, and onError is passed through unchanged.
	 */
	public Cancellable tryLogin(final String username, final String password, final Action<String> onCompleted, Action<Exception> onError) {
		return webApiAccessor.tryLogin(username, password, new Action<String>(){
			@Override
			public void run(String obj) {
				if (obj == null) {
					setLoggedIn(true);
					SettingsHelper settings = new SettingsHelper(context);
					settings.setCredentials(username, password);
				}
				onCompleted.run(obj);
			}
		}, onError);
	}

	private boolean triedLoggingInStored;
	private boolean loggedIn;
	
	public boolean isLoggedIn(){
		return loggedIn;
	}
	
	/**
	 * Returns early when the value is unchanged, so listeners hear only real transitions.
	 */
	private void setLoggedIn(boolean loggedIn) {
		if (this.loggedIn == loggedIn){
			return;
		}
		
		this.loggedIn = loggedIn;
		
		for(LoginListener listener : loginListeners){
			if (this.loggedIn){
				listener.onLogin();
			} else {
				listener.onLogout();
			}
		}
	}
	
	/**
	 * Runs onSuccess at once if logged in; the first time, it tries the stored credentials and
	 * runs onSuccess only if they work; after that it hands onSuccess to uiProvider.
	 */
	public void requireLogin(final Runnable onSuccess){
		if (loggedIn){
			onSuccess.run();
			return;
		}
		
		if (!triedLoggingInStored)
		{
			tryLoginStored(new Action<Boolean>(){
				@Override
				public void run(Boolean isOk) {
					if (isOk){
						onSuccess.run();
					}
				}
			});
		} else {
			uiProvider.login(onSuccess);
		}
	}

	
	
	public static interface LoginUiProvider {
		void login(Runnable onSuccess);
	}

	public void addListener(LoginListener listener) {
		loginListeners.add(listener);
	}
	
	public void removeListener(LoginListener listener){
		loginListeners.remove(listener);
	}
	
	/**
	 * Called by setLoggedIn, onLogin when the state becomes true and onLogout when it becomes
	 * false.
	 */
	public static interface LoginListener {
		public void onLogin();
		public void onLogout();
	}
}
