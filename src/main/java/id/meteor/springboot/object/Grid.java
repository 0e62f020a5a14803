/*
 * A grid definition read from a resource file: its name, the transaction manager (none = the
 * default) and admin entity it shows, the row matrix, and its columns, each naming an entity field
 * with its control, filter, order, validation and alignment.
 */
package id.meteor.springboot.object;

import id.meteor.springboot.type.GridControlType;
import id.meteor.springboot.type.GridFilterType;
import id.meteor.springboot.type.GridMatrixType;
import id.meteor.springboot.type.GridOrderType;
import id.meteor.springboot.type.GridValidationType;
import id.meteor.springboot.type.HorizontalAlignType;
import id.meteor.springboot.type.VerticalAlignType;

import java.io.Serializable;
import java.util.List;

/**
 * A plain bean with no logic of its own. The setters store whatever they are given, including
 * null, and getColumns returns the stored list itself rather than a copy.
 */
public class Grid implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The handler looks grids up by this name through getGrid and gridNames. The grid test expects
	 * loading to fail with "name is required" when the name is absent, and with "Duplicate grid"
	 * when two files give the same name.
	 */
	private String name;
	/**
	 * Must name a transaction manager the handler holds, or loading fails with a "manager is not"
	 * message.
	 */
	private String manager;
	/**
	 * An admin entity name, not a class name; an unknown one fails loading with "entity is not".
	 */
	private String entity;
	private GridMatrixType matrix;
	/**
	 * Each column's field must exist on the entity, or loading fails with "field is not".
	 */
	private List<Column> columns;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getManager() {
		return manager;
	}
	public void setManager(String manager) {
		this.manager = manager;
	}
	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	public GridMatrixType getMatrix() {
		return matrix;
	}
	public void setMatrix(GridMatrixType matrix) {
		this.matrix = matrix;
	}
	public List<Column> getColumns() {
		return columns;
	}
	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	/**
	 * Static nested, so it holds no reference to an outer Grid and serializes on its own.
	 */
	public static class Column implements Serializable {
		private static final long serialVersionUID = 1L;

		private String field;
		private GridControlType control;
		private GridFilterType filter;
		private GridOrderType order;
		/**
		 * A list, because one column may carry several rules; the grid test reads back [required]
		 * for the first column of "parents".
		 */
		private List<GridValidationType> validation;
		/**
		 * Horizontal and vertical alignment are separate enum types, each set on its own.
		 */
		private HorizontalAlignType align;
		private VerticalAlignType valign;

		public String getField() {
			return field;
		}
		public void setField(String field) {
			this.field = field;
		}
		public GridControlType getControl() {
			return control;
		}
		public void setControl(GridControlType control) {
			this.control = control;
		}
		public GridFilterType getFilter() {
			return filter;
		}
		public void setFilter(GridFilterType filter) {
			this.filter = filter;
		}
		public GridOrderType getOrder() {
			return order;
		}
		public void setOrder(GridOrderType order) {
			this.order = order;
		}
		public List<GridValidationType> getValidation() {
			return validation;
		}
		public void setValidation(List<GridValidationType> validation) {
			this.validation = validation;
		}
		public HorizontalAlignType getAlign() {
			return align;
		}
		public void setAlign(HorizontalAlignType align) {
			this.align = align;
		}
		public VerticalAlignType getValign() {
			return valign;
		}
		public void setValign(VerticalAlignType valign) {
			this.valign = valign;
		}
	}
}
