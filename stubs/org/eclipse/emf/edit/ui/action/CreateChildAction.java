/*
 * Replacement for EMF Edit UI's CreateChildAction: the EMF Edit UI 2.3 jar on Maven Central lacks
 * the (EditingDomain, ISelection, Object) constructor that the editor's context menu calls. The
 * plug-in imports the EMF Edit UI packages it uses, so this class is the one that loads.
 */
package org.eclipse.emf.edit.ui.action;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.command.CommandActionDelegate;
import org.eclipse.emf.edit.command.CreateChildCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Menu action that adds the child a new-child descriptor describes to the selected object, through
 * the editing domain's command stack.
 */
public class CreateChildAction extends Action {
	private final EditingDomain editingDomain;
	private final Command command;

	public CreateChildAction(EditingDomain editingDomain, ISelection selection, Object descriptor) {
		this.editingDomain = editingDomain;
		Collection<?> collection = selection instanceof IStructuredSelection
				? ((IStructuredSelection) selection).toList() : Collections.emptyList();
		if (collection.size() == 1) {
			command = CreateChildCommand.create(editingDomain, collection.iterator().next(), descriptor, collection);
		} else {
			command = UnexecutableCommand.INSTANCE;
		}
		// Unlike EMF's own action, this stub takes no image from the command's delegate.
		if (command instanceof CommandActionDelegate) {
			CommandActionDelegate delegate = (CommandActionDelegate) command;
			setText(delegate.getText());
			setToolTipText(delegate.getToolTipText());
		}
		setEnabled(command.canExecute());
	}

	@Override
	public void run() {
		editingDomain.getCommandStack().execute(command);
	}
}
