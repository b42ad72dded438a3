/*
 * Outline node holding Heading objects and wrapping each in a new HeadingItem inside a fresh
 * ItemTreeNode on every getChildren call.
 */
package com.hg.docviewer;

import java.util.ArrayList;

public class OutlineGroup extends OutlineItem {

	public ArrayList pages;

	public OutlineGroup(ArrayList pages, String title) {
		this.title = title;
		this.pages = pages;
	}

	public ArrayList getChildren(){
		ArrayList items=new ArrayList();
		for(int i=0;i<pages.size();i++){
			items.add(new ItemTreeNode(new HeadingItem((Heading) pages.get(i))));
		}
		return items;
	}

}
