package com.dorvitra.app.mvp;

/**
 * MVP View 基类接口。
 * 各业务 View 继承，Presenter 通过 getView() 交互。
 */
public interface BaseView {
}
