/*
 * Builds an autocomplete menu for expression fields from the active view's document. It offers
 * parameter names prefixed P., data set names prefixed S., and element ids found recursively in
 * shapes and paragraphs, all sorted. show takes the word being typed, keeps the names that extend
 * it, and inserts the missing suffix into the text component when one is chosen.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * 表达式自动完成: 列出当前文档的参数(P.名称)、数据集(S.名称)与元素名称, 选中后补全光标前的词.
 */
public class SuggestPopup extends JPopupMenu {
	private final DocBuilder owner;

	public SuggestPopup(DocBuilder owner) {
		this.owner = owner;
	}

	/**
	 * prefix 是光标前的文字; 从其末尾取出正在输入的词, 列出以它开头的名称.
	 */
	public void show(final JTextComponent text, String prefix, int x, int y) {
		int k = prefix.length();
		// Walks back over identifier characters and dots; for the prefix "=sum(S.ord" the word is
		// "S.ord".
		while (k > 0 && (Character.isJavaIdentifierPart(prefix.charAt(k - 1)) || prefix.charAt(k - 1) == '.')) {
			k--;
		}
		final String word = prefix.substring(k);
		ArrayList names = collectNames();
		removeAll();
		for (int i = 0; i < names.size(); i++) {
			final String name = (String) names.get(i);
			// Matching ignores case and skips names no longer than the word, so a word that is
			// already complete offers nothing.
			if (name.toLowerCase().startsWith(word.toLowerCase()) && name.length() > word.length()) {
				JMenuItem item = new JMenuItem(name);
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Inserts only the untyped rest and keeps the case already typed; after
						// "s.ord", choosing S.orders inserts "ers".
						text.replaceSelection(name.substring(word.length()));
					}
				});
				add(item);
			}
		}
		if (getComponentCount() > 0) {
			show(text, x, y);
		}
	}

	private ArrayList collectNames() {
		ArrayList result = new ArrayList();
		XDoc doc = owner.getActiveView().getDocument();
		for (int i = 0; i < doc.params.size(); i++) {
			result.add("P." + ((DocParam) doc.params.get(i)).name);
		}
		Iterator it = doc.rowSetMap.keySet().iterator();
		while (it.hasNext()) {
			result.add("S." + it.next());
		}
		collectIds(doc.shapeList, result);
		collectIds(doc.paraList, result);
		Collections.sort(result);
		return result;
	}

	private void collectIds(ArrayList elements, ArrayList result) {
		for (int i = 0; i < elements.size(); i++) {
			Object o = elements.get(i);
			if (o instanceof ElementLayout) {
				ElementLayout e = (ElementLayout) o;
				// Each id is added once, and children are searched as well.
				if (e.id != null && e.id.length() > 0 && !result.contains(e.id)) {
					result.add(e.id);
				}
				collectIds(e.children, result);
			}
		}
	}
}
