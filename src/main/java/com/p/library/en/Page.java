/*
 * Holds one page of list results: its items, the total number of pages, and which page this one
 * is.
 */
package com.p.library.en;

import java.util.List;

/**
 * 分页数据: number 为当前页
 */
public class Page<T> {

    private List<T> content;
    private int totalPages;
    private int number;

    public List<T> getContent() {
        return content;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getNumber() {
        return number;
    }
}
