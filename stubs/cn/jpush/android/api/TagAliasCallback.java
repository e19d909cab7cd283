/*
 * Stand-in for the push SDK's TagAliasCallback (cn.jpush.android.api), which can't be had: the
 * answer to JPushInterface.setAlias.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
