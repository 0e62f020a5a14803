/*
 * One page of a list: 1-based index and size in, records and total pages (derived from records and
 * size) out, with count asking for the rows to be counted first and all for every row unpaged.
 */
package id.meteor.springboot.object;

import java.io.Serializable;
import java.util.List;

public class Page<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_PAGE_SIZE = 20;

	private Integer index = 1;
	private Integer size = DEFAULT_PAGE_SIZE;
	private Boolean count;
	private Boolean all;
	private Long records;
	private Long total;
	private List<T> data;

	public Page() {
	}

	/**
	 * A null index gives the first page and a null size the default size.
	 */
	public static <T> Page<T> of(Integer index, Integer size) {
		Page<T> page = new Page<>();
		page.setIndex(index != null ? index : 1);
		page.setSize(size != null ? size : DEFAULT_PAGE_SIZE);
		return page;
	}

	public static <T> Page<T> empty() {
		return new Page<>();
	}

	public Integer getIndex() {
		return index;
	}
	public void setIndex(Integer index) {
		this.index = index;
	}
	public Integer getSize() {
		return size;
	}
	public void setSize(Integer size) {
		this.size = size;
	}
	public Boolean getCount() {
		return count;
	}
	public void setCount(Boolean count) {
		this.count = count;
	}
	public Boolean getAll() {
		return all;
	}
	public void setAll(Boolean all) {
		this.all = all;
	}
	public Long getRecords() {
		return records;
	}
	/**
	 * Also sets total to the number of pages the records fill at the current size.
	 */
	public void setRecords(Long records) {
		this.records = records;
		if (records != null && size != null && size > 0) {
			total = (records + size - 1) / size;
		}
	}
	public Long getTotal() {
		return total;
	}
	public void setTotal(Long total) {
		this.total = total;
	}
	public List<T> getData() {
		return data;
	}
	/**
	 * Takes any list, since a caller may hold the page as Page<?>.
	 */
	@SuppressWarnings("unchecked")
	public void setData(List<?> data) {
		this.data = (List<T>) data;
	}
}
