/*
 * Builds a tree of table-of-contents entries: each node keeps its parent, depth, play order and
 * children, and a source split at '#' into file and fragment parts. getFullList flattens the tree
 * with each parent before its children.
 */
package com.garrorel.bookreader.book.content;

import java.util.ArrayList;

public class NavPoint {
    public String id;
    public ArrayList<NavPoint> childs = new ArrayList<NavPoint>();
    /**
     * Starts empty rather than null so that setText can append to it.
     */
    public String text = new String();
    public String src;
    public int playOrder;
    private NavPoint parent;
    public int depth;
    public String sectionId;
    public String subSrc;

    public NavPoint(NavPoint parent, String id, int order, int depth) {
        this.id = id;
        this.playOrder = order;
        this.parent = parent;
        this.depth = depth;
    }

    /**
     * Builds a root-level entry at depth 1 from a section path, an in-section href and its text;
     * id and src stay null.
     */
    public NavPoint(String path, String href, String text) {
        sectionId = path; subSrc=href; this.text = text; this.parent = null; this.depth=1;
    }

    public void addChild(NavPoint c) {
        childs.add(c);
    }

    public NavPoint getParent() {
        return parent;
    }



    /**
     * Appends rather than replaces, so text that arrives in several pieces adds up.
     */
    public void setText(String s) {
        text = text + s;
    }

    /**
     * Splits at the first '#': "ch1.html#sec2" gives src "ch1.html" and subSrc "sec2"; without a
     * '#' subSrc is reset to null.
     */
    public void setSrc(String s) {
        if (s.indexOf("#")==-1) {
            src = s;
            subSrc = null;
        } else {
            src = s.substring(0, s.indexOf("#"));
            subSrc = s.substring(s.indexOf("#")+1);
        }
    }
    
    public void debugPrint() {
        System.out.println("depth="+depth+", text="+text+", id="+id+", src="+src+", order="+playOrder);
        for (NavPoint n : childs)
            n.debugPrint();
    }

    public String getSrc() {
        return src;
    }
    
    public String getSubSrc() {
        return subSrc;
    }

    /**
     * For a root with children A (holding A1) and B, the result is [root, A, A1, B].
     */
    public ArrayList<NavPoint> getFullList() {
        ArrayList<NavPoint> list = new ArrayList<NavPoint>();
        list.add(this);
        for (NavPoint n : childs) {
            list.addAll(n.getFullList());
        }
        return list;
    }
}
