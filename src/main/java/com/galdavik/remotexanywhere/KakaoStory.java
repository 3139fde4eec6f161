/*
 * Wraps one shared Kakao SDK session so the app can share a fixed link to KakaoStory. open picks a
 * login type and opens the session. The session listener reacts to an opened session by calling
 * linkPost, which fetches link info for KAKAO_LINK_URL, stores it and reports it through
 * mCallback. requestKakaoPostLink then posts a link with text and reports to its own callback.
 * onResume re-opens a session that still has a usable token, and onDestroy detaches the listener
 * and clears the static instance.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.kakao.APIErrorResult;
import com.kakao.AuthType;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoStoryHttpResponseHandler;
import com.kakao.KakaoStoryLinkInfo;
import com.kakao.KakaoStoryService;
import com.kakao.LinkKakaoStoryPostParamBuilder;
import com.kakao.MyStoryInfo;
import com.kakao.Session;
import com.kakao.SessionCallback;
import com.kakao.exception.KakaoException;
import com.kakao.helper.StoryProtocol;
import com.kakao.helper.TalkProtocol;

public class KakaoStory {
	/**
	 * On success, result is the SDK response object; on failure it is a message string, which is
	 * empty when link info comes back invalid.
	 */
	public interface DoneCallback {
		public abstract void done(boolean success, Object result);
	}

	/**
	 * Set by open only when a non-null callback is given, so open(activity, null) keeps the
	 * earlier one. Read by the link-info handler and by onSessionClosed.
	 */
	private DoneCallback mCallback;

	private Session mKakaoSession;
	private SessionCallback myKakaoSessionCallback;
	/**
	 * Holds the last link info that passed isValidResult, assigned before mCallback.done(true)
	 * runs.
	 */
	private KakaoStoryLinkInfo mKakaoStoryLinkInfo;

	final static String KAKAO_LINK_URL = "http://company.example/portfolio.html";

	/**
	 * Shared singleton slot: filled lazily by getInstance and reset to null by onDestroy.
	 */
	static KakaoStory mKakaoStory = null;

	/**
	 * Session.initialize has to run before getCurrentSession. Each instance adds its session
	 * callback once; onDestroy removes it and drops the instance.
	 */
	private KakaoStory(Context context) {
		Session.initialize(context);
		mKakaoSession = Session.getCurrentSession();
		myKakaoSessionCallback = new KakaoSessionCallback();
		mKakaoSession.addCallback(myKakaoSessionCallback);
	}

	public void open(Activity activity, DoneCallback callback) {
		if (callback != null) {
			mCallback = callback;
		}

		AuthType authType = AuthType.KAKAO_ACCOUNT;
		boolean bTalk = TalkProtocol.existCapriLoginActivityInTalk(
				activity.getBaseContext(), false);
		boolean bStory = StoryProtocol.existCapriLoginActivityInStory(
				activity.getBaseContext(), false);

		// Preference order is the KakaoTalk login screen, then the KakaoStory one, then a plain
		// Kakao account login.
		if (bTalk) {
			authType = AuthType.KAKAO_TALK;
		} else if (bStory) {
			authType = AuthType.KAKAO_STORY;
		} else {
			authType = AuthType.KAKAO_ACCOUNT;
		}

		// The outcome arrives later through KakaoSessionCallback: an opened session triggers
		// linkPost, and a closed one reports failure to mCallback.
		mKakaoSession.open(authType, activity);
	}

	/**
	 * Not synchronized. The context is used only by the call that builds the instance, and later
	 * contexts are ignored.
	 */
	public static KakaoStory getInstance(Context context) {
		if (mKakaoStory == null) {
			mKakaoStory = new KakaoStory(context);
		}
		return mKakaoStory;
	}

	/**
	 * Runs asynchronously, and every branch of the handler reports through mCallback, which may be
	 * null.
	 */
	private void getKakaoLinkInfo(String scrapUrl) {
		KakaoStoryService.requestGetLinkInfo(
				new KakaoStoryHttpResponseHandler<KakaoStoryLinkInfo>() {
					@Override
					protected void onNotKakaoStoryUser() {
						if (mCallback != null) {
							mCallback.done(false, "Not KakaoStory User");
						}
					}

					@Override
					protected void onFailure(APIErrorResult errorResult) {
						if (mCallback != null) {
							mCallback.done(false, errorResult.toString());
						}
					}

					@Override
					protected void onHttpSuccess(
							KakaoStoryLinkInfo responseObj) {
						// A null or invalid response counts as failure and reports an empty
						// message.
						if (responseObj != null && responseObj.isValidResult()) {
							Util.log("Kakao", String.format(
									"Success : getKakaoLinkInfo [%s]",
									responseObj.getRequestURL()));
							mKakaoStoryLinkInfo = responseObj;
							if (mCallback != null) {
								mCallback.done(true, responseObj);
							}
						} else {
							Util.log("Kakao", String.format(
									"Failed : getKakaoLinkInfo [%s]",
									responseObj != null ? responseObj.getRequestURL() : null));
							if (mCallback != null) {
								mCallback.done(false, "");
							}
						}
					}

					@Override
					protected void onHttpSessionClosedFailure(
							APIErrorResult errorResult) {
						if (mCallback != null) {
							mCallback.done(false, errorResult.toString());
						}
					}
				}, scrapUrl);
	}

	/**
	 * Reports through the callback argument rather than mCallback, so the two flows can have
	 * different listeners. linkInfo is typically the object passed to done(true, ...) after
	 * linkPost.
	 */
	public void requestKakaoPostLink(KakaoStoryLinkInfo linkInfo,
			String content, final DoneCallback callback) {
		LinkKakaoStoryPostParamBuilder builder = new LinkKakaoStoryPostParamBuilder(
				linkInfo);
		builder.setContent(content);
		try {
			// If build throws KakaoParameterException, no request is sent and the callback gets
			// the exception text.
			Bundle param = builder.build();
			KakaoStoryService
					.requestPost(
							KakaoStoryService.StoryType.LINK,
							new KakaoStoryHttpResponseHandler<MyStoryInfo>() {
								@Override
								protected void onNotKakaoStoryUser() {
									Util.log("Kakao", "Not KakaoStory User");
									if (callback != null) {
										callback.done(false,
												"No KakaoStory User");
									}
								}

								@Override
								protected void onFailure(
										APIErrorResult errorResult) {
									Util.log(
											"Kakao",
											String.format(
													"Failed to Post [%s]",
													errorResult.toString()));
									if (callback != null) {
										callback.done(false,
												errorResult.toString());
									}
								}

								@Override
								protected void onHttpSuccess(
										MyStoryInfo responseObj) {
									// A post counts as successful only when the response carries a
									// non-null id.
									if (responseObj.getId() != null) {
										Util.log(
												"Kakao",
												String.format(
														"Success to Post [%s]",
														responseObj.getId()));
										if (callback != null) {
											callback.done(true, responseObj);
										}
									} else {
										if (callback != null) {
											callback.done(false, "Post Failed");
										}
									}
								}

								@Override
								protected void onHttpSessionClosedFailure(
										APIErrorResult errorResult) {
									Util.log("Kakao", String.format(
											"onHttpSessionClosedFailure [%s]",
											errorResult.toString()));
									if (callback != null) {
										callback.done(false,
												errorResult.toString());
									}
								}
							}, param);
		} catch (KakaoParameterException e) {
			// error notification
			e.printStackTrace();
			if (callback != null) {
				callback.done(false, e.toString());
			}
		}
	}

	/**
	 * Does nothing beyond logging when the session is closed or null. An open session that is
	 * openable tries implicitOpen, and only if that succeeds is the access token checked.
	 */
	public void onResume() {
		if (mKakaoSession != null) {
			if (mKakaoSession.isClosed()) {
				Util.log("Kakao", "onResume = mKakaoSession is Closed");
			} else {
				Util.log("Kakao", "onResume = mKakaoSession is not Closed");
				if (mKakaoSession.isOpenable()) {
					Util.log("Kakao", "onResume = mKakaoSession is Openable");
					if (mKakaoSession.implicitOpen()) {
						mKakaoSession.checkAccessTokenInfo();
					}
				}
			}
		} else {
			Util.log("Kakao", "onResume = mKakaoSession is null");
		}
	}

	/**
	 * After this, session events stop reaching this instance, and the next getInstance builds a
	 * new one.
	 */
	public void onDestroy() {
		if (mKakaoSession != null) {
			mKakaoSession.removeCallback(myKakaoSessionCallback);
		}
		mKakaoStory = null;
	}

	/**
	 * Session events drive the flow: opened starts linkPost, closed reports failure to mCallback,
	 * opening only logs.
	 */
	private class KakaoSessionCallback implements SessionCallback {

		@Override
		public void onSessionOpened() {
			Util.log("Kakao", "onSessionOpened");
			linkPost();
		}

		@Override
		public void onSessionClosed(KakaoException exception) {
			Util.log("Kakao", "onSessionClosed");
			if (mCallback != null) {
				mCallback.done(false, "onSessionClosed");
			}
		}

		@Override
		public void onSessionOpening() {
			Util.log("Kakao", "onSessionOpening");

		}
	}

	public void linkPost() {
		getKakaoLinkInfo(KAKAO_LINK_URL);
	}

	/**
	 * Returns an empty string instead of null when there is no session.
	 */
	public String getAccessToken() {
		String ret = "";
		if (mKakaoSession != null) {
			ret = mKakaoSession.getAccessToken();
		}
		return ret;
	}
}
