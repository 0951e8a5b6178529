/*
 * Search screen that lists the contacts that can be located and lets the user locate one or change
 * its alias. showView asks the controller for the contact list until results have been set; the
 * controller's reply comes back through setResults, which rebuilds the list. Choosing a row, by
 * the select action or the search command, sends a location request for that row's number. The
 * rename command opens a one-field form whose alias is sent to the server, and applyAlias writes
 * it to the local list when the controller reports success.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class SearchView extends BaseScreen implements Refreshable {

    private Command searchCommand = new Command("Buscar", Command.SCREEN, 22);
    private Command renameCommand = new Command("Modificar alias", Command.SCREEN, 23);
    private ScreenHelper textUtil = new ScreenHelper();
    /**
     * Implicit list of contacts; row i matches element i of results because refreshList removes
     * every other kind from results.
     */
    private Commands resultList;
    private Vector results;
    public LocatorAttribute selected;
    /**
     * Set by setResults; while it is false, showView requests the list from the server instead of
     * showing it.
     */
    public boolean hasResults = false;
    private ItemForm renameScreen = null;
    private TextFieldItem aliasField;
    private ItemForm emptyScreen = null;
    private TextElement emptyText = null;

    private void createList() {
        this.resultList = new Commands("Buscar", List.IMPLICIT, Labels.LIST_STYLE);
        this.resultList.setCommandListener(this);
        this.resultList.addCommand(super.helpCommand);
        this.resultList.addCommand(super.backCommand);
    }

    public SearchView(AppNavigator mgr, String mainTitle, String subTitle, String infoText) {
        super(mgr, mainTitle, subTitle, infoText);
        this.createList();
    }

    /**
     * Moves the selection to row 0 only when the list exists and reports a current index other
     * than -1.
     */
    public final void selectFirst() {
        if (this.resultList != null && this.resultList.getCurrentIndex() != -1) {
            this.resultList.selectIndex(0);
        }

    }

    /**
     * requestLocatorList(1, 2) uses the controller's event ids: on error it returns to 1, the main
     * view, and on success it shows 2, this screen.
     */
    public final void showView() {
    	System.out.println("Buscar List showView");
        if (this.hasResults) {
            ((MainController)super.navigator).show(this.getDisplayable());
        } else {
        	((MainController)super.navigator).requestLocatorList(1, 2);
        }

    }

    public final Displayable getDisplayable() {
    	System.out.println("Buscar getDisplayable");
        // An empty list shows the explanatory form; emptyScreen stays null until refreshList has
        // found no rows and called showEmptyText.
        return this.getListSize() == 0 ? this.emptyScreen : this.resultList;
    }

    public final void refresh() {
        // Reads aliasField, so it needs showRenameForm to have built that field first.
        if (this.aliasField.inputMode == 4) {
            this.aliasField.setInputMode(0);
        }

    }

    public final void commandAction(Command command, Displayable disp) {
        System.out.println(" itemStateChanged " + command.getLabel());
        
        // SCREEN commands are checked against search and rename, and an ITEM command is treated as
        // choosing a row, which locates its contact. Any other command falls through to the
        // rename-form checks and then to the base handler.
        switch (command.getCommandType()) {
        case Command.SCREEN: 
        	// requestLocalization(2, 8, ...) returns to this screen, event 2, on error, and names
        	// event 8, the location screen, for success.
        	if (command == this.searchCommand) {
        		this.selectItem(this.resultList.getSelectedIndex());
        		((MainController)super.navigator).requestLocalization(2, 8, this.selected.number);
        		return;
        	}if (command == this.renameCommand) {
            	this.selectItem(this.resultList.getSelectedIndex());
            	this.showRenameForm();
            	return;
        	}
        	break;
        case Command.ITEM:
        	System.out.println("commandAction Command.ITEM index " + this.resultList.getSelectedIndex());        
    		this.selectItem(this.resultList.getSelectedIndex());
    		((MainController)super.navigator).requestLocalization(2, 8, this.selected.number);
    		return;
        }

        // Cancel on the rename form goes back to the list and clears the typed alias.
        if (disp == this.renameScreen) {
            if (command == super.okCommand) {
                this.submitAlias();
            } else if (command == super.cancelCommand) {
            	super.navigator.show(this.resultList);
                this.aliasField.setText("");
            }
        }

        // Every command not consumed above also reaches the base screen's handler, including the
        // rename form's ok and cancel.
        super.commandAction(command, disp);
    }

    public final void setResults(Vector myResults) {
        this.hasResults = true;
        this.results = myResults;
        this.refreshList();
    }

    /**
     * Builds a new form every time and shows it at once, including when refreshList calls it while
     * a server reply is being handled.
     */
    private void showEmptyText() {
       
    	System.out.println(" showEmtyText ini" );         
    	
        this.emptyText = null;
        this.emptyText = new TextElement(null, "La lista de contactos a buscar está vacía.\nPara tener contactos a los que poder buscar dichos contactos le deben agregar a la lista de  quien me puede localizar.", Labels.TEXT_STYLE);
        this.emptyScreen = null;
        this.emptyScreen = new ItemForm("Buscar", Labels.FORM_STYLE);
        this.emptyScreen.insertItem(this.emptyText, Labels.FORM_STYLE);
        this.emptyScreen.addCommand(super.helpCommand);
        this.emptyScreen.addCommand(super.backCommand);
        this.emptyScreen.setCommandListener(this);
        super.navigator.show(this.emptyScreen);
    }

    private void refreshList() {
        // Back, search and rename are removed before the rows are rebuilt and added again
        // afterwards; search and rename are offered only when at least one row exists.
        this.resultList.deleteAll();
        this.resultList.removeCommand(super.backCommand);
        this.resultList.removeCommand(this.searchCommand);
        this.resultList.removeCommand(this.renameCommand);

        int i;
        LocatorAttribute item;
        // Only LOCATABLE contacts are listed, and the others are dropped from results, so that a
        // row index is also the index of its contact in results.
        for(i = 0; i < this.results.size(); ++i) {
            item = (LocatorAttribute)this.results.elementAt(i);
            if (item.kind == "LOCATABLE") {
            	// The number is reformatted in place on the shared contact object, so the
            	// formatted value is the one later sent in requests.
            	item.number=  ScreenHelper.formatNumber(item.number);
            	this.resultList.append( item.alias + "\n" + item.number, null, Labels.LIST_ITEM_STYLE);        	
            } else {
            	// The i-- keeps the loop on the same index after a removal. Example: with kinds
            	// LOCATOR then LOCATABLE, the LOCATOR at 0 is removed and the LOCATABLE, now at 0,
            	// is still visited.
            	this.results.removeElementAt(i--);
            }
        }

        this.resultList.addCommand(super.backCommand);
        if ((i = this.resultList.size()) > 0) {
            this.resultList.addCommand(this.searchCommand);
            this.resultList.addCommand(this.renameCommand);
        } else {
            this.showEmptyText();
        }

    }

    private int getListSize() {
        return this.resultList == null ? 0 : this.resultList.size();
    }

    private void selectItem(int index) {
        // Leaves selected unchanged when no results have been set or the index is not below the
        // size of results.
        if (this.hasResults && index < this.results.size()) {
            this.selected = (LocatorAttribute)this.results.elementAt(index);
        }
    }

    private void showRenameForm() {
        this.renameScreen = null;
        this.renameScreen = new ItemForm("Modificar alias", Labels.FORM_STYLE);
        // A fresh form and field are built for every rename; the field accepts up to 9 characters
        // of any kind.
        this.aliasField = new TextFieldItem("Nuevo alias", "", 9, TextField.ANY, Labels.FIELD_STYLE);
        this.aliasField.setInputMode(1);
        this.renameScreen.appendItem(this.aliasField);
        this.renameScreen.addCommand(super.okCommand);
        this.renameScreen.addCommand(super.cancelCommand);
        this.renameScreen.setCommandListener(this);
        this.renameScreen.keyListener = this;
        super.navigator.show(this.renameScreen);
    }

    private void submitAlias() {
       
    	
    	// An alias is sent only if it has no space. Example: "casa" goes to the server, while "mi
    	// casa" shows the error form over the rename screen.
    	if (isValidAlias(this.aliasField.getText())) {
    		 ((MainController)super.navigator).requestNewAlias(2, 2, this.aliasField.getText(), this.selected.number);
    		 return;
    	}
    	super.navigator.showTextForm( "Error" , "El alias no puede contener espacios." , this.renameScreen);
    
    }

    public final void applyAlias() {
        // Uses the list's current selection as the index into results, relying on the
        // row-to-element match kept by refreshList. It then rebuilds the list, clears the field
        // and reports success over the current displayable.
        int index = this.resultList.getSelectedIndex();
        ((LocatorAttribute)this.results.elementAt(index)).alias = this.aliasField.getText();
        this.refreshList();
        this.aliasField.setText("");
        super.navigator.showTextForm( "Buscar personas" , "Alias modificado." , this.getDisplayable());
    }
    
    
    /**
     * An empty alias contains no space and so passes.
     */
    private static boolean isValidAlias(String nAlias) {

    	System.out.println("Valid alias |" + nAlias +"| index " + nAlias.indexOf(" "));
    	if (nAlias.indexOf(" ") == -1) { 
    		return true;
    	} else {
    		return false;
    	}
    }
}
