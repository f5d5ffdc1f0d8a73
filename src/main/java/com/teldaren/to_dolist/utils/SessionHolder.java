/*
 * Shares one eagerly created instance holding a single boolean flag, false until setIsSameSession
 * changes it; callers reach it through getInstance or the public static field.
 */
package com.teldaren.to_dolist.utils;

public class SessionHolder
{
    public static SessionHolder sessionHolder = new SessionHolder();
    public        boolean       isSameSession = false;

    public static SessionHolder getInstance()
    {
        return sessionHolder;
    }

    public boolean getIsSameSession()
    {
        return isSameSession;
    }

    public void setIsSameSession(boolean isSameSession)
    {
        this.isSameSession = isSameSession;
    }
}
