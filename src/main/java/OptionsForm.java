/*
 * One reusable form serves the room choice, the settings dialog and plain text screens. The caller
 * appends text or calls one prepare method, and show then hands the display to the form. Each
 * prepare method sets a flag that tells commandAction which fields to read when OK is pressed.
 * After handling OK, the form always hands control back to the owner through refresh. The room
 * branch writes pendingRoom on the owner, so for that branch the owner must be a GameScreen.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Formulář pro generické voby
public class OptionsForm extends Form implements Refreshable {

    private Command okCommand = new Command("OK", Command.OK, 0);
    private Refreshable owner;

    private Display display; // Displej aplikace

    // Jednoduchý automat řídící zpracování vstupu

    private boolean editingSaved = false;
    private boolean editingRoom = false;
    private boolean editingOptions = false;

    TextField codeField = new TextField("", "", 9, TextField.NUMERIC);
    TextField roomField = new TextField("", "", 3, TextField.NUMERIC);
    ChoiceGroup speedGroup = new ChoiceGroup("Rychlost hry", Choice.EXCLUSIVE, Labels.speedNames, null);
    ChoiceGroup graphicsGroup = new ChoiceGroup("Grafika", Choice.EXCLUSIVE, Labels.graphicsNames, null);
    ChoiceGroup effectsGroup = new ChoiceGroup("Efekty", Choice.MULTIPLE, Labels.effectsNames, null);

    // pro automatické vložení do roomField
    static int selectedRoom = 0;

    public OptionsForm(String title) {
        super(title);
        this.addCommand(okCommand);
    }
    
    /**
     * The display has to be stored before refresh, because refresh uses it.
     */
    public void show(Display display, Refreshable owner) {
        this.owner = owner;
                
        // Nastavení prostředí pro formulář sloučeno se zapnutím formuláře
        this.display = display;
        refresh();
    }
    
    // Nastaví formulář jako předmět uživatelského vstupu
    public void refresh() {
        this.setCommandListener(this);
        display.setCurrent(this);
    }

    // Komponenta na sebe reaguje po přijetí OK
    public void commandAction(Command c, Displayable s) {
        if (editingSaved) {   // Potvrzení voleb ve výzvě na uložený kód
            String kod = codeField.getString();
            // Only codes of 5 to 9 digits are stored; the field allows at most 9 digits, which
            // keeps the value within int range.
            if (kod.length() > 4 && kod.length() < 10) {
                SaveData.setSavedRoom(Integer.parseInt(kod));
            }
        } else if (editingRoom) {   // Potvrzení voleb ze screenu Jiná místnost
            String room = roomField.getString();
            if (room.length() > 0 && room.length() <= 3) {
                int roomNumber = Integer.parseInt(room);
                // Input counts from 1, so "15" gives index 14, while "0" gives -1, which is not
                // applied but stays remembered in selectedRoom.
                selectedRoom = roomNumber - 1;
                // A room up to the current one is always accepted, and a higher one only in
                // stateFull. Any other entry sets nothing, and the form simply returns.
                if (selectedRoom >= 0) {
                    // Pokud je nastavena menší než hotová
                    if (selectedRoom <= ((GameScreen) owner).currentRoom) {
                        ((GameScreen) owner).pendingRoom = selectedRoom;
                    // V režimu stateFull lze zvolit i vyšší místnost
                    } else if (((GameScreen) owner).getState() == ((GameScreen) owner).stateFull) {
                        ((GameScreen) owner).pendingRoom = selectedRoom;
                    }
                }
            }
        } else if (editingOptions) {   // Potvrzení voleb v nastavení
            int gameSpeed = speedGroup.getSelectedIndex();
            int graphicsSize = graphicsGroup.getSelectedIndex();
            boolean soundsOn = effectsGroup.isSelected(0);
            boolean vibraOn = effectsGroup.isSelected(1);
            boolean lightOn = effectsGroup.isSelected(2);
            
            // Packs the settings as bit 6 sound, bit 5 vibration, bit 4 light, bits 2-3 graphics
            // size and bits 0-1 speed. Sound on, large graphics and fast speed give 64 | 4 | 2 =
            // 70.
            SaveData.setSettings(
                    (soundsOn ? 64 : 0) |
                    (vibraOn ? 32 : 0) |
                    (lightOn ? 16 : 0) |
                    (graphicsSize << 2) | gameSpeed);
        }
        // Návrat k vlastníkovi formuláře
        owner.refresh();
    }
    
    
    public void prepareRoomField() {
        append(roomField);
        // Prefills the last chosen room counted from 1; selectedRoom is static, so every form
        // shares it.
        roomField.setString(String.valueOf(selectedRoom + 1));
        editingRoom = true;
    }

    public void prepareSettings() {
        int gameSettings = SaveData.getSettings();

        append(speedGroup);

        // Unpacks the settings using the same layout that commandAction writes; the default value
        // 1 selects normal speed and small graphics.
        int gameSpeed = gameSettings & 0x0003;
        speedGroup.setSelectedIndex(gameSpeed, true);

        append(graphicsGroup);
        int graphicsSize = (gameSettings & 0x000c) >> 2;
        graphicsGroup.setSelectedIndex(graphicsSize, true);

        // Efekt lze zapnout jen na platformách Nokia nebo Siemens
        if (Midlet.platform != 0) {
            append(effectsGroup);
            
            // Zaškrtávací volby lze nastavit nezávisle
            boolean soundsOn = (gameSettings & 0x0040) > 0;
            // Each box is set from its own bit, so settings 70 checks only the sound box.
            effectsGroup.setSelectedIndex(0, soundsOn);
            boolean vibraOn = (gameSettings & 0x0020) > 0;
            effectsGroup.setSelectedIndex(1, vibraOn);
            boolean lightOn = (gameSettings & 0x0010) > 0;
            effectsGroup.setSelectedIndex(2, lightOn);
        }

        editingOptions = true;
    }

}
