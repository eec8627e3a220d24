/*
 * Holds a user's chosen profile tags as bits of one long, where tag index i is bit 1L << i into a
 * gender's label array. The bits are read back as label indices, at most six, in ascending order.
 * Both arrays start with the same two labels, so the degree and income bits mean the same for
 * either gender.
 */
package com.brilarix.jahl;

/**
 * 个人标签：每个标签是 long 的一位（第 i 个标签 = 1L << i），每种性别 27 个标签，最多选 6 个。
 * gender 1 = 男，0 = 女。
 */
public class Tag {

	private static final int MAX_TAGS = 6;

	private static final int HIGH_DEGREE = 0;
	private static final int HIGH_INCOME = 1;

	private static final String[] MALE_TAGS = { "高学历", "高收入", "有房", "有车", "成熟稳重", "幽默", "阳光", "体贴",
			"顾家", "有上进心", "孝顺", "专一", "大方", "稳重", "诚实", "浪漫", "运动达人", "爱旅行", "厨艺好", "文艺",
			"宅男", "技术控", "不抽烟", "不喝酒", "爱宠物", "有责任心", "低调" };
	private static final String[] FEMALE_TAGS = { "高学历", "高收入", "温柔", "善良", "贤惠", "可爱", "独立", "知性",
			"孝顺", "开朗", "文静", "气质", "爱笑", "顾家", "会做饭", "爱旅行", "爱运动", "文艺", "长发", "萌妹子",
			"白领", "爱宠物", "小清新", "大方", "专一", "懂事", "爱读书" };

	private final String[] mLabels;
	private long mValue;

	public Tag(int gender) {
		// Any gender other than 1 gets the female labels.
		mLabels = gender == 1 ? MALE_TAGS : FEMALE_TAGS;
	}

	public void addHighDegreeTag() {
		addTag(1L << HIGH_DEGREE);
	}

	public void addHighIncomeTag() {
		addTag(1L << HIGH_INCOME);
	}

	public long getCurrTagValue() {
		return mValue;
	}

	public void setCurrTagValue(long value) {
		mValue = value;
	}

	public void addTag(long bit) {
		// Sets the bit whatever the current count; keeping to six tags is up to the caller.
		mValue |= bit;
	}

	public void minusTag(long bit) {
		mValue &= ~bit;
	}

	/** 已选标签个数 */
	public int getTagNumber() {
		return Long.bitCount(mValue);
	}

	/** 固定 6 项：已选标签的下标（从小到大，最多 6 个），其余为 -1 */
	public int[] getTagIndice() {
		int[] indice = new int[MAX_TAGS];
		int n = 0;
		// Scans only indices that have a label and stops after six hits. Example: mValue 11 (bits
		// 0, 1 and 3) gives {0, 1, 3, -1, -1, -1}; getValidTagIndice then trims this to {0, 1, 3}.
		for (int i = 0; i < mLabels.length && n < MAX_TAGS; i++) {
			if ((mValue & (1L << i)) != 0) {
				indice[n++] = i;
			}
		}
		while (n < MAX_TAGS) {
			indice[n++] = -1;
		}
		return indice;
	}

	/** 已选标签的下标（最多 6 个） */
	public int[] getValidTagIndice() {
		int[] all = getTagIndice();
		int n = 0;
		while (n < all.length && all[n] >= 0) {
			n++;
		}
		int[] indice = new int[n];
		System.arraycopy(all, 0, indice, 0, n);
		return indice;
	}

	/** 下标对应的标签文字，下标无效时返回 null */
	public String getTagValue(int index) {
		if (index < 0 || index >= mLabels.length) {
			return null;
		}
		return mLabels[index];
	}
}
