package com.lorvoro.fava.module;

/**
 * <p/>
 * Basic module interface
 */
public interface IModule {
}
