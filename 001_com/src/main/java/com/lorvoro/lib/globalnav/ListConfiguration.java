/*
 * Describes the entries of the global navigation list. NavItem holds one entry's header flag,
 * title, icon, target and number, and subclasses supply the list through getNavItems. A title
 * given as a resource id is looked up on the first getTitle call and then cached as a string.
 * getInstance builds a DefaultListConfiguration on first use and returns that same object on later
 * calls.
 */
package com.lorvoro.lib.globalnav;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

public abstract class ListConfiguration {
	
	public static class NavItem {
		private boolean mIsHeader;
		/**
		 * Starts true so an item built with the no-argument constructor returns the empty mTitle
		 * without a lookup; setTitle clears it.
		 */
		private boolean mIsTitleString = true;
		private String mTitle = "";
		private int mTitleResourceId;
		/**
		 * The -1 defaults for icon and number stay until a constructor or setter replaces them.
		 */
		private int mIconId = -1;
		private TargetConfiguration.Target mTarget = TargetConfiguration.Target.HOMEHUB_HOME;
        private int mNumber = -1;

        public NavItem() {
        }

        public NavItem(boolean isHeader, int titleResourceId, TargetConfiguration.Target target) {
			this.setHeader(isHeader);
			this.setTitle(titleResourceId);
			this.setTarget(target);
		}

		public NavItem(boolean isHeader, int iconid, int titleResourceId, TargetConfiguration.Target target) {
			this.setHeader(isHeader);
			this.setTitle(titleResourceId);
			this.setTarget(target);
			this.setIcon(iconid);
		}

        public NavItem(boolean isHeader, int iconid, int titleResourceId, TargetConfiguration.Target target, int number) {
            this.setHeader(isHeader);
            this.setTitle(titleResourceId);
            this.setTarget(target);
            this.setIcon(iconid);
            this.setNumber(number);
        }

		public boolean isHeader() {
			return mIsHeader;
		}
		
		public void setHeader(boolean isHeader) {
			mIsHeader = isHeader;
		}
		
		public String getTitle(Context context) {
			// The flag is set before the lookup, so a missing resource is tried only once; that
			// call and every later one return the previous mTitle, which is empty by default.
			if (!mIsTitleString) {
				try {
					mIsTitleString = true;
					mTitle = context.getResources().getString(mTitleResourceId);
				} catch (Resources.NotFoundException e) {
                    // TODO check if throwing an exception would be better here
				}
			}
			
			return mTitle;
		}
		
		public void setTitle(int titleResourceId) {
			mIsTitleString = false;
			mTitleResourceId = titleResourceId;
		}

        public void setNumber(int n) {
            mNumber = n;
        }

        public int getNumber() {
            return mNumber;
        }

		public void setIcon(int id) {
			mIconId = id;
		}
		
		public int getIcon() {
			return mIconId;
		}
		
		public TargetConfiguration.Target getTarget() {
			return mTarget;
		}

		public void setTarget(TargetConfiguration.Target target) {
			mTarget = target;
		}

	}

	private static ListConfiguration mInstance = null;
	
	@Deprecated
	public static ListConfiguration getInstance() {
		if (mInstance == null) {
			mInstance = new DefaultListConfiguration();
		}

		return mInstance;
	}

	public abstract List<NavItem> getNavItems(Context context) ;

}
