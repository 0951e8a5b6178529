import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * LocatorContactsScreen specializes BaseScreen as a list of locator contacts
 * (from the "quién me localiza" feature). The list is either populated with
 * entries read from the locator response, or shows the empty-state screen when
 * the list is empty.
 */
public final class LocatorContactsScreen extends BaseScreen {
  /**
   * The command to add a new entry.
   */
  private Command addCommand = new Command("Agregar", Command.SCREEN, 22);

  /**
   * The command to delete an existing entry.
   */
  private Command deleteCommand = new Command("Eliminar", Command.SCREEN, 23);

  /**
   * The stored locator list menu.
   */
  private Commands locatorList;
  
  /**
   * True once entries have been received.
   */
  public boolean contactsLoaded = false;
  
  /**
   * The locator data.
   */
  public Vector contacts;


  /**
   * Helper for formatting text and numbers.
   */
  private ScreenHelper phoneUtils = new ScreenHelper();


  /**
   * The dialog that asks for deleting or not an existing number.
   */
  private TextScreen deleteDialog = null;

  /**
   * The form used to enter a new phone number.
   */
  private ItemForm addDialog = null;

  /**
   * The phone text input item, allows up to 9 digits.
   */
  private TextFieldItem phoneInput = null;

  /**
   * The empty form.
   */
  private ItemForm emptyForm = null;

  /**
   * The empty list text explains how to add new phones.
   */
  private TextElement emptyText = null;


  /**
   * Constructor for LocatorContactsScreen.
   */
  public LocatorContactsScreen(AppNavigator mainController, String title, String prompt, String content) {
    super(mainController, title, prompt, content);
    initList();
  }


  /**
   * Creates the contact list with its standard commands.
   */
  private void initList() {
    // The list starts with only help and exit; add and delete are attached by refreshList once
    // data arrives.
    locatorList = new Commands("Quién me localiza", List.IMPLICIT, Labels.MENU);
    locatorList.addCommand(helpCommand);
    locatorList.addCommand(exitCommand);
    locatorList.setCommandListener(this);
  }


  /**
   * Makes the first element on the list active.
   */
  public void selectFirst() {
    // The first entry is selected only when the list already reports a current index, so an empty
    // list is left untouched.
    if (locatorList != null && locatorList.getCurrentIndex() != -1) {
      locatorList.selectIndex(0);
    }
  }


  /**
   * Shows the entry list or the empty form depending on previous fetches.
   */
  public void showView() {
    // Until setContacts has run, the screen asks the controller for data instead of showing
    // anything; the reply is expected to come back through setContacts.
    if (contactsLoaded) {
      navigator.show(getDisplayable());
    } else {
      ((MainController) navigator).requestLocatorList(1, 3);
    }
  }
  
  
  /**
   * Returns the screen that is currently shown (contact list or empty form).
   */
  public Displayable getDisplayable() {
    // A list with no entries yields the empty form, which is null until showEmptyText has built
    // it.
    if (contactCount() > 0) {
      return locatorList;
    } else {
      return emptyForm;
    }
  }


  /**
   * Builds and shows the empty-list form.
   */
  private void showEmptyText() {
    System.out.println(" showEmtyText ini");
    // The form and its text are rebuilt on every call, so the empty message and the command set
    // start fresh each time.
    emptyText = null;
    emptyText = new TextElement(null, "La lista de contactos que le pueden localizar está vacía.\nPara tener contactos que le puedan localizar utilice la opción agregar del menú de opciones.", Labels.EMPTY_TEXT);
    emptyForm = null;
    emptyForm = new ItemForm("Quién me localiza", Labels.FORM_STYLE);
    emptyForm.appendItem(emptyText);
    emptyForm.addCommand(addCommand);
    emptyForm.addCommand(helpCommand);
    emptyForm.addCommand(exitCommand);
    emptyForm.setCommandListener(this);
    navigator.show(emptyForm);
  }


  /**
   * Handles add/delete shortcuts and falls back to the standard commands.
   */
  public void commandAction(Command cmd, Displayable d) {
    System.out.println(" Command cmd " + cmd.toString());
    // Add and delete are matched by command before the source screen, so they work from the list
    // and from the empty form alike.
    if (cmd == addCommand) {
      showAddDialog();
    } else if (cmd == deleteCommand) {
      showDeleteDialog();
    } else if (d == addDialog) {
      if (cmd == okCommand) {
        confirmAdd();
      } else if (cmd == backCommand) {
        navigator.show(getDisplayable());
      }
    } else if (d == deleteDialog) {
      if (cmd == backCommand) {
        navigator.show(getDisplayable());
      } else {
        // The entry to delete is the one selected on the list when the dialog is accepted, not
        // when it was opened.
        int idx = locatorList.getSelectedIndex();
        confirmDelete(idx);
      }
    } else {
      super.commandAction(cmd, d);
    }
  }


  /**
   * Receives the locator list from the controller and renders it.
   */
  public void setContacts(Vector contacts) {
    // The flag is set before rendering so later showView calls display the list instead of
    // requesting it again.
    this.contactsLoaded = true;
    this.contacts = contacts;
    refreshList();
  }


  /**
   * Rebuilds the visible menu from the locator entries of the received data.
   * Clears the list first. If the list ends up empty, the empty form is shown.
   */
  private void refreshList() {
    // Entries are cleared first so a repeated call does not append duplicates.
    locatorList.deleteAll();
    int size = contacts.size();
    for (int i = 0; i < size; i++) {
      LocatorAttribute entry = ((LocatorAttribute) contacts.elementAt(i));
      // Only entries whose kind is the same "LOCATOR" string object pass, since == compares
      // references; an equal string built elsewhere would be skipped.
      if (entry.kind == "LOCATOR") {
        // The stored number is replaced by its formatted form, so the vector keeps the formatted
        // value for later delete requests.
        entry.number = ScreenHelper.formatNumber(entry.number);
        locatorList.append(entry.alias + "\n" + entry.number, null, Labels.LOCATOR_ENTRY);
      } else {
        // An entry that is not listed is dropped, so that list and vector indexes stay the same.
        contacts.removeElementAt(i--);
        size--;
      }
    }
    // remove all locator commands
    locatorList.removeCommand(deleteCommand);
    // Every command is removed first so that adding them back gives a fixed order whatever was
    // attached before.
    locatorList.removeCommand(addCommand);
    locatorList.removeCommand(helpCommand);
    locatorList.removeCommand(exitCommand);
    
    // restore commands in the correct order
    locatorList.addCommand(addCommand);
    locatorList.addCommand(helpCommand);
    locatorList.addCommand(exitCommand);
    
    // Delete is offered only while at least one entry is listed.
    if (locatorList.size() > 0) {
      locatorList.addCommand(deleteCommand);
    }

    // When no entry passed the kind check, the empty form is built and shown in place of the list.
    if (locatorList.size() == 0) {
      this.showEmptyText();
    }
  }


  /**
   * Returns the list item count.
   */
  public int contactCount() {
    return locatorList.size();
  }
  
  
  
  
  
  
  

  /**
   * Builds and shows the delete-confirmation dialog for the selected entry.
   */
  private void showDeleteDialog() {
    // The dialog is built once and reused; its text and commands never change.
    if (deleteDialog == null) {
      System.out.println("showDeleteDlg");
      deleteDialog = new TextScreen("Quién me localiza",
        "¿Desea no permitir que este número le localice?", null,
        Labels.DIALOG_STYLE);
      deleteDialog.addCommand(okCommand);
      deleteDialog.addCommand(backCommand);
      deleteDialog.setCommandListener(this);

      deleteDialog.setText("¿Desea no permitir que este número le localice?", Labels.DIALOG_LABEL);
    }
    navigator.show(deleteDialog);
  }

  /**
   * Asks the controller to delete the selected number.
   */
  private void confirmDelete(int idx) {
        // The list index is used directly as a vector index: refreshList keeps only the listed
        // entries, in list order.
        LocatorAttribute entry = ((LocatorAttribute) contacts.elementAt(idx));
        String number = entry.number;
        ((MainController) navigator).requestDeleteLocator(3, 3, getDisplayable(), number);
  }

  /**
   * Called once the delete request is confirmed.
   * Notifies the user and clears listed contact entry.
   */
  public void onDeleteConfirmed() {
    navigator.showTextForm("Quién me localiza", "Número de teléfono eliminado.", locatorList);
    // The removed element is taken from the current list selection, which must still point at the
    // deleted entry.
    contacts.removeElementAt(locatorList.getSelectedIndex());
    refreshList();
  }

  /**
   * Builds and shows the phone input form.
   */
  private void showAddDialog() {
    addDialog = null;
    addDialog = new ItemForm("Quién me localiza", Labels.FORM_STYLE);
    // The field takes up to 9 characters.
    phoneInput = new TextFieldItem("Número de teléfono al que permitirá que lo localice.", "", 9, TextField.PHONENUMBER, Labels.INPUT_LABEL);
    // NUMERIC limits the input to digits.
    phoneInput.setConstraints(TextField.NUMERIC);
    addDialog.appendItem(phoneInput);
    addDialog.addCommand(okCommand);
    addDialog.addCommand(backCommand);
    addDialog.setCommandListener(this);
    navigator.show(addDialog);
  }

  /**
   * Validates the typed number and asks the controller to add it.
   */
  private void confirmAdd() {
    // The text is read again for the request, so it must not change between the check and the
    // call.
    if (ScreenHelper.isValidPhone(phoneInput.getText())) {
        ((MainController) navigator).requestAddLocator(3, 3, getDisplayable(), phoneInput.getText());
    } else {
      navigator.showTextScreen("Error", "Número de teléfono no válido, ha de tener 9 dígitos.", addDialog);
    }
  }

  /**
   * Called once the add request is confirmed.
   * Appends the new number to the visible list and clears the input field.
   */
  public void onAddConfirmed() {
    navigator.showTextForm("Quién me localiza", "Número de teléfono agregado.", locatorList);
    LocatorAttribute attr = new LocatorAttribute();
    // The new entry gets no label, so the list shows an empty line before the number.
    attr.number = phoneInput.getText();
    attr.kind = "LOCATOR";
    contacts.addElement(attr);
    refreshList();
    // The field is cleared after refreshList, since the number was already copied into the new
    // entry.
    phoneInput.setText("");
  }
  
}
