/*
 * Loads vouchers.xml and turns it into the list of vouchers a document needs. initialize only
 * checks ids, while buildDependencies compiles each voucher's condition and arguments and resolves
 * its table against the model of the build context; it must run before generateVoucherList.
 * Generation walks the vouchers in file order and, for each one, its contexts (the global context,
 * or one per table row), adding a Voucher with the evaluated arguments wherever the condition
 * holds.
 */
package com.calbetra.forms.vouchers.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.vouchers.model.Voucher;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of vouchers.xml: the vouchers (receipts, certificates) a document asks the user to
 * enclose, each under a condition, and once per row of a table when it names one.
 */
@XmlRootElement(name = "vouchers")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "vouchersType")
public class VouchersConfig implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	/**
	 * The order of this list is the order of the generated vouchers.
	 */
	@XmlElements(@XmlElement(name = "voucher", type = VoucherNode.class))
	private List<VoucherNode> m_vouchers = new ArrayList<VoucherNode>();

	@Override
	public void initialize() {
		// A missing id is only reported; the voucher stays in the list and its Voucher objects
		// carry a null id.
		for (VoucherNode voucher : m_vouchers) {
			if (voucher.m_id == null) {
				getLogger().error("a voucher of vouchers.xml has no id and will be listed as null");
			}
		}
	}

	/**
	 * Compiles the conditions and arguments and finds the tables, against the version's model.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// Every voucher is bound to this one model, so all conditions and tables refer to the
		// version being built.
		ModelConfiguration model = context.getModel();
		for (VoucherNode voucher : m_vouchers) {
			voucher.buildDependencies(model, parserProvider.getParser());
		}
	}

	/**
	 * The vouchers of the document in the order of vouchers.xml, per voucher in row order. A table
	 * whose rows cannot be read is logged and gives no voucher.
	 */
	public List<Voucher> generateVoucherList(Document document) {
		// A fresh list per call; each VoucherNode appends to it, so vouchers of earlier nodes come
		// first.
		List<Voucher> result = new ArrayList<Voucher>();
		for (VoucherNode voucher : m_vouchers) {
			voucher.generate(document, result);
		}
		return result;
	}

	/**
	 * One voucher of vouchers.xml. Without a condition it is always asked for. Its arguments are
	 * evaluated in the context it is asked for in, for example a row of the table.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "voucherType")
	public static class VoucherNode implements AdapterBase {

		@XmlAttribute(name = "id", required = true)
		private String m_id;

		@XmlAttribute(name = "tableId", required = false)
		private String m_tableId;

		@XmlElement(name = "condition", required = false)
		private String m_conditionAttr;

		@XmlElements(@XmlElement(name = "argument", type = String.class))
		private List<String> m_argumentAttrs = new ArrayList<String>();

		/**
		 * Compiled from m_conditionAttr; while it is null, generate treats the voucher as
		 * unconditional.
		 */
		@XmlTransient
		private IExpression m_condition;

		/**
		 * Same order and size as m_argumentAttrs; an entry may be null, and that argument is then
		 * passed as null.
		 */
		@XmlTransient
		private List<IExpression> m_arguments = new ArrayList<IExpression>();

		/**
		 * Resolved from m_tableId; null both when no table is named and when the id did not
		 * resolve, which generate tells apart by looking at m_tableId.
		 */
		@XmlTransient
		private EntryModel m_table;

		/**
		 * A table id that is not a table of the model is logged, and the voucher then never
		 * appears.
		 */
		void buildDependencies(ModelConfiguration model, ExpressionParser parser) {
			m_condition = ExpressionCompiler.compileExpressionChecked(model, parser, m_conditionAttr, true);
			// Cleared before compiling so that building again does not append a second set of
			// arguments.
			m_arguments.clear();
			for (String argument : m_argumentAttrs) {
				m_arguments.add(ExpressionCompiler.compileExpressionChecked(model, parser, argument, true));
			}
			// Reset first, so a rebuild against a model lacking the table does not keep the table
			// of an earlier model.
			m_table = null;
			if (m_tableId != null) {
				ModelNode node = model.getNode(m_tableId);
				// Only an EntryModel has rows; any other node kind, or a null from getNode, counts
				// as not a table.
				if (node instanceof EntryModel) {
					m_table = (EntryModel) node;
				} else {
					getLogger().error("voucher '{}': '{}' is not a table of model {}", m_id, m_tableId,
							model.getMajorVersion());
				}
			}
		}

		void generate(Document document, List<Voucher> result) {
			List<Context> contexts;
			// No table: the voucher is checked once, in the global context.
			if (m_tableId == null) {
				contexts = Collections.<Context>singletonList(MapContext.GLOBAL);
			} else if (m_table != null) {
				try {
					// One context per row, derived from the global context.
					contexts = m_table.getEntryContexts(document, MapContext.GLOBAL);
				} catch (GroupException e) {
					getLogger().error("voucher '{}': the rows of '{}' cannot be read", m_id, m_tableId, e);
					// A failing table drops only this voucher; the other nodes still generate.
					return;
				}
			} else {
				// A table id that did not resolve to a table yields nothing, as already logged in
				// buildDependencies.
				return;
			}
			for (Context context : contexts) {
				// Only a result of exactly Boolean.TRUE counts; false, null or a non-boolean value
				// skips this context. Example: a table of three rows where the condition holds in
				// rows one and three gives two Vouchers with the same id, each with its own row's
				// arguments.
				if (m_condition == null || Boolean.TRUE.equals(m_condition.evaluate(document, context))) {
					// A new array per voucher, since each Voucher keeps the array it is given.
					Object[] arguments = new Object[m_arguments.size()];
					for (int i = 0; i < arguments.length; i++) {
						IExpression argument = m_arguments.get(i);
						arguments[i] = argument == null ? null : argument.evaluate(document, context);
					}
					result.add(new Voucher(m_id, arguments));
				}
			}
		}

		@Override
		public String toString() {
			return ToStringFormatter.format(this, "id", m_id, "tableId", m_tableId);
		}
	}
}
