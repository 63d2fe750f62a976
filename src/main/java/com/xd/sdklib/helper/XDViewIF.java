/*
 * Declares the screens a panel view can show, such as login, register, user center and bind,
 * several with an AnimationEnum variant.
 */
package com.xd.sdklib.helper;

public interface XDViewIF {

	public void showLogin(AnimationEnum enumLogin);

	public void showLogin();

	public void showRegister(Boolean flag);

	public void showVCLogin(Boolean flag);

	public void showQQLogin(Boolean flag);

	public void showUserCenter(AnimationEnum enumUserCenter);

	public void showUserCenter();

	public void showBind(boolean show_bind);

	public void showBind(AnimationEnum enumBind, boolean show_bind);

}
