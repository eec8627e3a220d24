/*
 * Loads keywords once in the constructor and checks text by plain substring search in list order,
 * so the first matching word in the list, not the earliest one in the text, is returned.
 */
package com.brilarix.jahl.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * 敏感词过滤：词表为同包下的 dirty_words.txt（每行一个词），可再用 addKeywords 追加。
 */
public class DirtyFilter {

	private List<String> mKeywords = new ArrayList<String>();

	public DirtyFilter(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					DirtyFilter.class.getResourceAsStream("dirty_words.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					mKeywords.add(line);
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addKeywords(List<String> keywords) {
		mKeywords.addAll(keywords);
	}

	/** 返回文本中出现的第一个敏感词，没有（或文本为 null）时返回 null */
	public String isDirty(String text) {
		if (text == null) {
			return null;
		}
		for (String word : mKeywords) {
			if (text.contains(word)) {
				return word;
			}
		}
		return null;
	}
}
