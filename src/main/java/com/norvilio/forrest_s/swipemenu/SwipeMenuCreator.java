package com.norvilio.forrest_s.swipemenu;

/**
 * 菜单创建器：SwipeMenuListView为每一行建菜单时调用
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
