/*
 * Rebuilds an absolutely positioned panel as a vertically stacked form made of titled sections.
 * buildForm collects the source's visible children, sorts them top-to-bottom and then
 * left-to-right, and clusters them into rows by vertical overlap. Each row is matched against an
 * ordered chain of patterns and handed to one add* helper, which gets a separator-topped row panel
 * from addRowPanel inside the current CardPanel section. Swing removes a component from its old
 * parent when it is added elsewhere, so most source components leave the source panel. Check boxes
 * stay behind as the hidden models that drive their toggles.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.CardPanel;
import wdm.ui.widgets.StyledLabel;
import wdm.ui.widgets.ToggleSwitch;
import app.util.MediaUtils;

/**
 * Converts an absolutely positioned panel into a structured form layout.
 * <p>
 * The builder walks the original panel's visible children, groups them into rows
 * based on their vertical positions, detects section headers, label/control pairs,
 * and grouped controls, then assembles a vertical {@link BoxLayout} panel where
 * each section is a {@link CardPanel} and rows are separated by thin lines.
 * <p>
 * Text blocks and check-boxes are replaced by styled text and
 * {@link ToggleSwitch toggle} controls that stay in sync with the hidden source
 * check box.
 */
public final class FormBuilder {
	/**
	 * Fixed width at which computePreferredSize measures read-only text areas, passed through
	 * MediaUtils.identity before use.
	 */
	private static final int MAX_TEXT_WIDTH = 640;

	/**
	 * Only static helpers are offered, so no instances can be created.
	 */
	private FormBuilder() {
	}

	/**
	 * Builds a form-style panel from the components of the given panel. Large
	 * labels become section headings; every other row is placed inside a
	 * {@link CardPanel} section. The source components are moved into the new panel.
	 *
	 * @param source the panel whose components are rearranged
	 * @return a sectioned content panel
	 */
	public static JPanel buildForm(JPanel source) {
		// Hidden children are dropped here and never reach the form.
		List<Component> visible = new ArrayList<Component>();
		for (Component component : source.getComponents()) {
			if (component.isVisible()) {
				visible.add(component);
			}
		}
		// Orders by top edge, with left edge as tie-breaker, so the row scan below can rely on
		// components of one visual row being adjacent in the list.
		Collections.sort(visible, new Comparator<Component>() {
			public int compare(Component a, Component b) {
				int delta = a.getY() - b.getY();
				return delta != 0 ? delta : a.getX() - b.getX();
			}
		});

		// Rows are built greedily: a row starts at the next unassigned component and absorbs
		// following components while they begin above the row's current bottom minus a
		// MediaUtils.identity(4) margin. For example, taking the margins as 4 and 2, a label at
		// y=10 with height 30 gives rowBottom 40, so a field at y=34 joins (34 < 36) but one at
		// y=37 starts a new row.
		List<List<Component>> rows = new ArrayList<List<Component>>();
		int index = 0;
		while (index < visible.size()) {
			List<Component> row = new ArrayList<Component>();
			Component first = visible.get(index++);
			row.add(first);
			// Math.max with 1 keeps a zero-height component from producing an empty band that
			// nothing could join.
			int rowBottom = first.getY() + Math.max(first.getHeight(), 1);
			int rowTop = first.getY();
			while (index < visible.size()) {
				Component next = visible.get(index);
				if (next.getY() < rowBottom - MediaUtils.identity(4) && next.getY() >= rowTop - MediaUtils.identity(2)) {
					row.add(next);
					// The band grows to the lowest bottom seen, so a tall control can pull in
					// components that sit beside its lower part.
					rowBottom = Math.max(rowBottom, next.getY() + next.getHeight());
					index++;
				} else {
					// Because the list is sorted by y, the first component that does not fit ends
					// the row; no later component could fit either.
					break;
				}
			}
			// Within a row, order becomes purely left to right, which the label/control pattern
			// checks below depend on.
			Collections.sort(row, new Comparator<Component>() {
				public int compare(Component a, Component b) {
					return a.getX() - b.getX();
				}
			});
			rows.add(row);
		}

		JPanel form = new JPanel();
		form.setOpaque(false);
		form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
		// Stays null until a heading or the first content row creates a section; every content row
		// goes into whichever section was opened last.
		JPanel currentSection = null;

		for (int r = 0; r < rows.size(); r++) {
			List<Component> row = rows.get(r);
			// Lookahead for patterns that pair this row with the one below it; null on the last
			// row.
			List<Component> nextRow = r + 1 < rows.size() ? rows.get(r + 1) : null;
			Component first = row.get(0);

			// A lone large label opens a new titled section and adds no row of its own.
			if (row.size() == 1 && first instanceof JLabel && isSignificantLabel((JLabel) first)) {
				currentSection = addSection(form, ((JLabel) first).getText());
				continue;
			}
			if (currentSection == null) {
				currentSection = addSection(form, null);
			}

			// Branch order matters: the first matching pattern wins, and the fallback at the end
			// takes whatever is left.
			if (row.size() == 1 && first instanceof JTextArea && !((JTextArea) first).isEditable()) {
				addTextBlock(currentSection, ((JTextArea) first).getText());
			} else if (row.size() == 1 && first instanceof JCheckBox) {
				addCheckBox(currentSection, (JCheckBox) first);
			} else if (row.size() >= 2 && allInstancesOf(row, JLabel.class) && nextRow != null && nextRow.size() == row.size()
					&& allInstancesOf(nextRow, AbstractButton.class)) {
				for (int i = 0; i < row.size(); i++) {
					addLabeledControl(currentSection, ((JLabel) row.get(i)).getText(), nextRow.get(i));
				}
				r++;
			} else if (row.size() == 1 && first instanceof JLabel && nextRow != null && isFieldWithButtons(nextRow)) {
				addLabeledControls(currentSection, ((JLabel) first).getText(), nextRow);
				r++;
			} else if (row.size() >= 2 && first instanceof JLabel && !(row.get(1) instanceof JLabel)
					&& !isFullWidthField(row.get(1))) {
				if (row.size() == 2) {
					addLabeledControl(currentSection, ((JLabel) first).getText(), row.get(1));
				} else {
					addLabeledControls(currentSection, ((JLabel) first).getText(), row.subList(1, row.size()));
				}
			} else if (isFieldWithButtons(row)) {
				addLabeledControls(currentSection, null, row);
			} else if (allInstancesOf(row, AbstractButton.class) && !(first instanceof JCheckBox)) {
				addButtonRow(currentSection, row);
			} else if (row.size() == 1 && first instanceof JLabel) {
				addTextWithLabel(currentSection, ((JLabel) first).getText(), (JLabel) first);
			} else {
				addComponentRow(currentSection, row);
			}
		}
		return form;
	}

	/**
	 * Returns true for an empty list, as no element fails the check.
	 */
	private static boolean allInstancesOf(List<Component> row, Class<?> type) {
		for (Component component : row) {
			if (!type.isInstance(component)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A label counts as a heading when it has text and its font is at least as large as the medium
	 * title font.
	 */
	private static boolean isSignificantLabel(JLabel label) {
		return label.getText() != null && label.getText().length() > 0
				&& label.getFont().getSize() >= Fonts.getTitleMediumFont().getSize();
	}

	/**
	 * && binds tighter than ||, so the width test applies only to components that are neither text
	 * components nor scroll panes, and combo boxes are never full width by size alone.
	 */
	private static boolean isFullWidthField(Component component) {
		return component instanceof JTextComponent || component instanceof JScrollPane
				|| component.getWidth() > MediaUtils.identity(200) && !(component instanceof JComboBox);
	}

	/**
	 * True when the row starts with an editable input (text field, editable text area, scroll pane
	 * or combo box) and every later component is a button; a row holding just the input also
	 * qualifies.
	 */
	private static boolean isFieldWithButtons(List<Component> row) {
		Component first = row.get(0);
		boolean fieldFirst = (first instanceof JTextComponent && (!(first instanceof JTextArea) || ((JTextArea) first).isEditable()))
				|| first instanceof JScrollPane || first instanceof JComboBox;
		if (!fieldFirst) {
			return false;
		}
		for (int i = 1; i < row.size(); i++) {
			if (!(row.get(i) instanceof AbstractButton)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A titled section gets an upper-cased faint heading whose top gap is zero when it is the
	 * first child of the form. An untitled section gets a spacer strut only when it is not the
	 * first child. Either way a new vertical CardPanel is added and returned.
	 */
	private static JPanel addSection(JPanel parent, String title) {
		if (title != null) {
			StyledLabel heading = new StyledLabel(title.toUpperCase(), Fonts.getFont(2, 11.5f),
					StyledLabel.TextStyle.FAINT);
			heading.setBorder(new EmptyBorder(MediaUtils.identity(parent.getComponentCount() == 0 ? 0 : 20), MediaUtils.identity(4),
					MediaUtils.identity(8), 0));
			heading.setAlignmentX(Component.LEFT_ALIGNMENT);
			parent.add(heading);
		} else if (parent.getComponentCount() > 0) {
			parent.add(Box.createVerticalStrut(MediaUtils.identity(14)));
		}
		CardPanel section = new CardPanel(null);
		section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
		section.setBorder(new EmptyBorder(MediaUtils.identity(4), MediaUtils.identity(20), MediaUtils.identity(4), MediaUtils.identity(34)));
		section.setAlignmentX(Component.LEFT_ALIGNMENT);
		parent.add(section);
		return section;
	}

	/**
	 * Each row after the first in a section is preceded by a 1-pixel separator whose maximum size
	 * is unbounded in width, so BoxLayout stretches it across the section. The returned row uses
	 * BorderLayout, and callers may replace that layout.
	 */
	private static JPanel addRowPanel(JPanel section) {
		if (section.getComponentCount() > 0) {
			JPanel separator = new JPanel();
			separator.setBackground(Palette.getSeparator());
			separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
			separator.setPreferredSize(new Dimension(10, 1));
			separator.setAlignmentX(Component.LEFT_ALIGNMENT);
			section.add(separator);
		}
		JPanel row = new JPanel(new BorderLayout(MediaUtils.identity(16), 0));
		row.setOpaque(false);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		row.setBorder(new EmptyBorder(MediaUtils.identity(12), 0, MediaUtils.identity(12), 0));
		section.add(row);
		return row;
	}

	/**
	 * With weightx 1 and a WEST anchor the wrapper takes the spare width and keeps the component
	 * at its left edge at preferred size.
	 */
	private static Component wrapLeft(Component component) {
		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setOpaque(false);
		GridBagConstraints gbcWrapper = new GridBagConstraints();
		gbcWrapper.anchor = GridBagConstraints.WEST;
		gbcWrapper.weightx = 1;
		wrapper.add(component, gbcWrapper);
		return wrapper;
	}

	/**
	 * Default GridBagConstraints leave the single cell unweighted, so the component stays centred
	 * at its preferred size.
	 */
	private static Component wrapCentered(Component component) {
		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setOpaque(false);
		wrapper.add(component, new GridBagConstraints());
		return wrapper;
	}

	/**
	 * Sets a uniform preferred size per control type and leaves the existing size only as a lower
	 * bound. Combo boxes get a fixed height and a minimum width, buttons keep their natural width
	 * above a minimum, and text components and scroll panes get a fixed width.
	 */
	private static void sizeField(Component component) {
		if (component instanceof JComboBox) {
			((JComboBox) component).setPreferredSize(
					new Dimension(Math.max(component.getWidth(), MediaUtils.identity(170)), MediaUtils.identity(36)));
		} else if (component instanceof AbstractButton) {
			Dimension preferredSize = component.getPreferredSize();
			((JComponent) component).setPreferredSize(
					new Dimension(Math.max(preferredSize.width, MediaUtils.identity(90)), MediaUtils.identity(36)));
		} else if (component instanceof JTextComponent) {
			JTextComponent field = (JTextComponent) component;
			// Only a custom border is stripped. After setBorder(null), updateUI lets the look and
			// feel install its own default border, because defaults are installed only where the
			// current border is null or a UIResource.
			if (field.getBorder() != null && !(field.getBorder() instanceof UIResource)) {
				field.setBorder(null);
				field.setOpaque(false);
				field.updateUI();
			}
			// Text areas keep at least their laid-out height; single-line fields get a fixed
			// height.
			int height = field instanceof JTextArea ? Math.max(component.getHeight(), MediaUtils.identity(80))
					: MediaUtils.identity(38);
			((JComponent) component).setPreferredSize(new Dimension(MediaUtils.identity(240), height));
		} else if (component instanceof JScrollPane) {
			((JComponent) component).setPreferredSize(
					new Dimension(MediaUtils.identity(240), Math.max(component.getHeight(), MediaUtils.identity(90))));
		}
	}

	private static StyledLabel createTextLabel(String text) {
		StyledLabel label = new StyledLabel(text, Fonts.getFont(1, 14f), StyledLabel.TextStyle.TEXT);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		return label;
	}

	/**
	 * A read-only text block is a text row with no label behind it, so the wrapped text area is
	 * always used.
	 */
	private static void addTextBlock(JPanel section, String text) {
		addTextWithLabel(section, text, null);
	}

	/**
	 * Puts wrapped secondary text in a new row. When a backing label is given and is clickable or
	 * has blank text, that text area is discarded and the original label is reused instead,
	 * keeping its listeners and icon.
	 */
	private static void addTextWithLabel(JPanel section, String text, JLabel backingLabel) {
		JPanel row = addRowPanel(section);
		JTextArea textArea = new WrapTextArea(text);
		textArea.setOpaque(false);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(Fonts.getBodyFont());
		textArea.setForeground(Palette.getTextSecondary());
		row.add(textArea, BorderLayout.CENTER);

		// text.trim() runs only when text is non-null, since the null test is checked first.
		if (backingLabel != null && (backingLabel.getMouseListeners().length > 0 || text == null || text.trim().isEmpty())) {
			row.removeAll();
			backingLabel.setFont(Fonts.getBodyFont());
			backingLabel.setForeground(Palette.getAccentText());
			// Labels without mouse listeners switch to the normal text colour. Clickable ones keep
			// the accent text colour.
			if (backingLabel.getMouseListeners().length == 0) {
				backingLabel.setForeground(Palette.getText());
			}
			backingLabel.setPreferredSize(new Dimension(MediaUtils.identity(300), MediaUtils.identity(44)));
			backingLabel.setVerticalAlignment(SwingConstants.TOP);
			row.add(backingLabel, BorderLayout.CENTER);
		}
	}

	/**
	 * Replaces a check box with its caption above a ToggleSwitch. Captions longer than 50
	 * characters use a wrapping text area, and shorter ones use a plain label.
	 */
	private static void addCheckBox(JPanel section, final JCheckBox checkBox) {
		JPanel row = addRowPanel(section);
		row.setLayout(new BorderLayout(0, MediaUtils.identity(8)));
		if (checkBox.getText() != null && checkBox.getText().length() > 50) {
			WrapTextArea textArea = new WrapTextArea(checkBox.getText());
			textArea.setOpaque(false);
			textArea.setEditable(false);
			textArea.setFocusable(false);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setFont(Fonts.getFont(1, 14f));
			textArea.setForeground(Palette.getText());
			row.add(textArea, BorderLayout.NORTH);
		} else {
			row.add(createTextLabel(checkBox.getText()), BorderLayout.NORTH);
		}

		final ToggleSwitch toggle = new ToggleSwitch(checkBox.isSelected());
		toggle.setEnabled(checkBox.isEnabled());
		// The toggle drives the check box through doClick(0), so the check box's own action and
		// item listeners fire as if the user clicked it. The inequality guard stops the item
		// listener's setOn call from clicking again and looping.
		toggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (toggle.isOn() != checkBox.isSelected()) {
					checkBox.doClick(0);
				}
			}
		});
		// Item events keep the toggle in step when the check box changes by a click or by code.
		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				toggle.setOn(checkBox.isSelected());
			}
		});
		// Enabled state is mirrored so that disabling the hidden check box also disables the
		// visible toggle.
		checkBox.addPropertyChangeListener("enabled", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) {
				toggle.setEnabled(checkBox.isEnabled());
				toggle.repaint();
			}
		});
		// Change events also catch model changes that raise no item event; the guard avoids
		// redundant setOn calls on every armed or pressed change.
		checkBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ev) {
				if (toggle.isOn() != checkBox.isSelected()) {
					toggle.setOn(checkBox.isSelected());
				}
			}
		});
		row.add(toggle, BorderLayout.SOUTH);
	}

	/**
	 * The label sits above the control, and the left-aligned FlowLayout keeps the control at the
	 * preferred size chosen by sizeField instead of stretching it across the row.
	 */
	private static void addLabeledControl(JPanel section, String labelText, Component control) {
		sizeField(control);
		JPanel row = addRowPanel(section);
		row.setLayout(new BorderLayout(0, MediaUtils.identity(8)));
		row.add(createTextLabel(labelText), BorderLayout.NORTH);
		JPanel controlPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		controlPane.setOpaque(false);
		controlPane.add(control);
		row.add(controlPane, BorderLayout.CENTER);
	}

	/**
	 * The first control fills its cell and takes all extra width and height, while later controls
	 * (usually buttons) keep their natural size with a left gap. The label is optional; a null
	 * labelText gives a row of controls only.
	 */
	private static void addLabeledControls(JPanel section, String labelText, List<Component> controls) {
		JPanel row = addRowPanel(section);
		row.setLayout(new BorderLayout(0, MediaUtils.identity(8)));
		if (labelText != null) {
			row.add(createTextLabel(labelText), BorderLayout.NORTH);
		}

		JPanel controlPane = new JPanel(new GridBagLayout());
		controlPane.setOpaque(false);
		for (int i = 0; i < controls.size(); i++) {
			Component control = controls.get(i);
			sizeField(control);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = i;
			gbc.fill = i == 0 ? GridBagConstraints.BOTH : GridBagConstraints.NONE;
			gbc.weightx = i == 0 ? 1 : 0;
			gbc.weighty = i == 0 ? 1 : 0;
			if (i > 0) {
				gbc.insets = new Insets(0, MediaUtils.identity(10), 0, 0);
			}
			controlPane.add(control, gbc);
		}
		row.add(controlPane, BorderLayout.CENTER);
	}

	/**
	 * Wraps one control in a list so it gets the fill behaviour of the first cell in
	 * addLabeledControls.
	 */
	private static void addLabeledItem(JPanel section, String labelText, Component control) {
		List<Component> single = new ArrayList<Component>();
		single.add(control);
		addLabeledControls(section, labelText, single);
	}

	/**
	 * The embedded flag has no effect; the group is laid out exactly as addLabeledControls does.
	 */
	private static void addLabeledGroup(JPanel section, String labelText, List<Component> group, boolean embedded) {
		addLabeledControls(section, labelText, group);
	}

	/**
	 * Every button is normalised by sizeField and laid out left to right with an 8-unit gap.
	 */
	private static void addButtonRow(JPanel section, List<Component> buttons) {
		JPanel row = addRowPanel(section);
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(8), 0));
		buttonPane.setOpaque(false);
		for (Component button : buttons) {
			sizeField(button);
			buttonPane.add(button);
		}
		row.add(buttonPane, BorderLayout.CENTER);
	}

	/**
	 * Fallback row: non-label, non-button components with a positive width keep their absolute
	 * size as their preferred size, so FlowLayout reproduces their original dimensions. Labels and
	 * buttons keep their natural preferred size.
	 */
	private static void addComponentRow(JPanel section, List<Component> components) {
		JPanel row = addRowPanel(section);
		JPanel componentPane = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(10), 0));
		componentPane.setOpaque(false);
		for (Component component : components) {
			if (component instanceof JComponent && component.getWidth() > 0 && !(component instanceof JLabel)
					&& !(component instanceof AbstractButton)) {
				((JComponent) component).setPreferredSize(new Dimension(component.getWidth(), component.getHeight()));
			}
			componentPane.add(component);
		}
		row.add(componentPane, BorderLayout.CENTER);
	}

	/**
	 * Lays components out in one GridBag row where only the widest component may stretch. It
	 * expands only if it is at least 120 units wide or is a text component or scroll pane. The
	 * row's maximum height is capped near its tallest preferred height so a vertical BoxLayout
	 * will not stretch it.
	 */
	private static JPanel buildGridRow(List<Component> components) {
		JPanel row = new JPanel(new GridBagLayout());
		row.setOpaque(false);
		int maxHeight = 0;
		int expandingIndex = 0;
		for (Component component : components) {
			// A strict greater-than keeps the earliest component when several share the largest
			// width; index 0 is the default.
			if (component.getWidth() > components.get(expandingIndex).getWidth()) {
				expandingIndex = components.indexOf(component);
			}
		}
		for (int i = 0; i < components.size(); i++) {
			Component component = components.get(i);
			Dimension preferred = computePreferredSize(component);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = i;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;

			boolean horizontalExpand = i == expandingIndex
					&& (component.getWidth() >= MediaUtils.identity(120) || component instanceof JTextComponent || component instanceof JScrollPane);
			if (components.size() > 1 && i != expandingIndex && isNarrow(component)) {
				horizontalExpand = false;
			}
			gbc.weightx = horizontalExpand ? 1.0 : 0.0;
			// Scroll panes, editable text areas and panels taller than 60 units also fill
			// vertically.
			boolean verticalExpand = component instanceof JScrollPane || (component instanceof JTextArea && ((JTextArea) component).isEditable())
					|| (component instanceof JPanel && component.getHeight() > MediaUtils.identity(60));
			gbc.fill = horizontalExpand ? (verticalExpand ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL)
					: (verticalExpand ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
			if (i > 0) {
				gbc.insets = new Insets(0, MediaUtils.identity(10), 0, 0);
			}
			if (component instanceof JComponent) {
				((JComponent) component).setPreferredSize(preferred);
				// A stretching component may shrink to at most 160 units, so GridBag can narrow it
				// before it collapses.
				if (horizontalExpand) {
					((JComponent) component)
							.setMinimumSize(new Dimension(Math.min(preferred.width, MediaUtils.identity(160)), preferred.height));
				}
			}
			row.add(component, gbc);
			maxHeight = Math.max(maxHeight, preferred.height);
		}
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxHeight + MediaUtils.identity(2)));
		return row;
	}

	/**
	 * Narrow means under 110 units wide in the current layout.
	 */
	private static boolean isNarrow(Component component) {
		return component.getWidth() < MediaUtils.identity(110);
	}

	/**
	 * Derives a preferred size from the component's current absolute size, raised to per-type
	 * minimums. Read-only text areas are the exception: they are measured at MAX_TEXT_WIDTH, and
	 * their laid-out size is ignored.
	 */
	private static Dimension computePreferredSize(Component component) {
		int width = component.getWidth();
		int height = component.getHeight();
		if (component instanceof JTextArea && !((JTextArea) component).isEditable()) {
			JTextArea textArea = (JTextArea) component;
			int textWidth = MediaUtils.identity(MAX_TEXT_WIDTH);
			// Sizing to the fixed width and a very tall height first makes the following
			// getPreferredSize report the height needed at that width.
			textArea.setSize(new Dimension(textWidth, 32767));
			return new Dimension(textWidth, textArea.getPreferredSize().height);
		}
		if (component instanceof JComboBox) {
			return new Dimension(Math.max(width, MediaUtils.identity(180)), Math.max(height, MediaUtils.identity(36)));
		}
		// Check boxes and radio buttons are left-aligned and then fall through to the
		// AbstractButton branch below.
		if (component instanceof JCheckBox || component instanceof JRadioButton) {
			((AbstractButton) component).setHorizontalAlignment(SwingConstants.LEFT);
		}
		if (component instanceof AbstractButton) {
			Dimension preferred = component.getPreferredSize();
			return new Dimension(Math.max(width, preferred.width), Math.max(height, MediaUtils.identity(36)));
		}
		// Editable text areas skip the border stripping but still reach the JTextComponent branch,
		// since read-only areas have already returned.
		if (component instanceof JTextComponent && !(component instanceof JTextArea)) {
			JTextComponent field = (JTextComponent) component;
			if (field.getBorder() != null && !(field.getBorder() instanceof UIResource)) {
				field.setBorder(null);
				field.setOpaque(false);
				field.updateUI();
			}
		}
		if (component instanceof JTextComponent) {
			return new Dimension(Math.max(width, MediaUtils.identity(220)), Math.max(height, MediaUtils.identity(36)));
		}
		if (component instanceof JScrollPane) {
			return new Dimension(Math.max(width, MediaUtils.identity(320)), height);
		}
		if (component instanceof JLabel) {
			Dimension preferred = component.getPreferredSize();
			return new Dimension(Math.max(width, preferred.width), Math.max(height, preferred.height));
		}
		if (component instanceof JPanel) {
			return new Dimension(width, height);
		}
		return new Dimension(width, Math.max(height, MediaUtils.identity(24)));
	}

	/**
	 * Read-only text area that wraps to its parent's width and reports a small
	 * preferred width so the surrounding layout can shrink it.
	 */
	private static final class WrapTextArea extends JTextArea {
		private static final long serialVersionUID = 1L;

		WrapTextArea(String text) {
			super(text);
		}

		@Override
		public Dimension getPreferredSize() {
			// Wrapping is computed against the parent's width when it exceeds 100, otherwise
			// against a fixed fallback width. Reporting a tiny preferred width keeps a
			// BorderLayout parent from widening to fit the text, while the returned height follows
			// the wrapped line count.
			setSize(getParent() != null && getParent().getWidth() > 100 ? getParent().getWidth() : MediaUtils.identity(560), 32767);
			Dimension preferred = super.getPreferredSize();
			return new Dimension(MediaUtils.identity(40), preferred.height);
		}
	}
}
