/*
 * Runs a character-by-character text box for map conversations and for the two shop menus that
 * follow a shop greeting. The constructor's mode picks a scene for loadScene, which loads the
 * /herd/ images plus two parallel tables: frameKeys holds text offsets and frameImages holds image
 * slots. Shop scenes also load menu images. showDialogue picks a text, a range into those tables
 * and a box position, and open also rewinds the reveal state. Each paint reveals one more
 * character through drawText, while onKey turns pages or, once a shop greeting page ends, moves a
 * cursor menu that hands off to the game's item, scroll, craft, enhance and inlay screens.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogView{
	/**
	 * m supplies the game, NPC and event state read and cleared here. mode is fixed at
	 * construction and gates the end-of-dialogue NPC handling, while scene changes with each
	 * loadScene and selects the shop menus. farewell stops a shop page end from reopening the
	 * menu. buySubmenu switches scene 21's menu to its buy page, and menuOpen routes both paint
	 * and onKey to the menu.
	 */
	MapScene m;private int mode; private int scene;StringBuffer text;private boolean boxAtTop,farewell;private boolean buySubmenu,menuOpen;
	/**
	 * frameKeys[i] is a text offset at which frame i starts, and frameImages[i] is the herdImage
	 * slot drawn for that frame. The two tables always have the same length for a given scene.
	 */
	private int[] frameKeys,frameImages;private int frameStart,frameEnd;Image[] uiImage;private Image[] herdImage;
	/**
	 * Layout cursor for one paint: pixel x and row y inside the box, and the count of characters
	 * drawn. drawText zeroes all three at the start of every call.
	 */
	private int charX=0,charY=0, charCount = 0;
	/**
	 * Offset in text of the first character of the current page. It is also the value drawFrame
	 * matches against frameKeys.
	 */
	private int index = 0;
	/**
	 * Set when the shown page ended on '/'. The next select press must then step past that
	 * separator and, in a shop, may open the menu.
	 */
	private boolean lineBreakNeeded;
	/**
	 * True once the current page or box is full, so the next select press turns the page instead
	 * of revealing more.
	 */
	private boolean lineFilled;
	/**
	 * Characters drawn on the last paint. onKey adds this to index to move to the next page.
	 */
	private int lineCharCount;
	/**
	 * Exclusive upper bound of revealed characters. drawText adds one per paint and an unfinished
	 * select press adds 35, so max reaches past index as the text types out.
	 */
	private int max = 0;
	/**
	 * Last frame whose key matched. It is reused while index sits between two keys.
	 */
	private int currentFrame = 0;
	/**
	 * Menu cursor position in pixels. The values used are cx 4 or 88, and cy 173 or 199 in scene
	 * 22 and 169, 187 or 205 in scene 21.
	 */
	private int cx,cy;
	/**
	 * mi serves both as mode and as the first scene, so the images are loaded before any dialogue
	 * is shown.
	 */
	public DialogView(int mi,MapScene m){
		this.m=m;mode=mi;
		loadScene(mode);
	}
	/**
	 * Nulls each slot of both image arrays but keeps the arrays themselves. Only the frame tables
	 * become null.
	 */
	public final void releaseImages() {
		if(herdImage!=null){
			for(int i=0;i<herdImage.length;i++)
				herdImage[i] = null;
		}
		if(uiImage!=null){
			for(int i=0;i<uiImage.length;i++)
				uiImage[i] = null;
		}
		frameKeys = null;frameImages = null;
	}
	/**
	 * Resets boxAtTop, so any caller wanting the top box must set it afterwards.
	 */
	private void setText(String s){
    	// While BattleCanvas.isTamperedKey11Again() is true it returns early, so the previous text
    	// and box position stay.
    	if(BattleCanvas.isTamperedKey11Again()){return;}
		boxAtTop=false;
		text=new StringBuffer(s);
	}
	final void showDialogue(int name){
    	if(BattleCanvas.isTamperedKey11Again()){return;}
        // nextInt()%3 lies in -2..2 and abs folds it to 0..2. For example, -7 % 3 = -1 becomes
        // variant 1.
        int f=Math.abs(m.game.random.nextInt()%3);
        switch(name){
            case 1:
                // frameStart and frameEnd form a half-open range of frames. drawFrame only
                // considers keys inside it.
                frameStart=0;frameEnd=1;
                switch(f){
                    case 0:setText("\u8fd9\u4E9B\u65E5\u5B50\u6751\u5916\u603B\u6709\u4E9B\u4E0D\u592A\u5E73\u3002/*");break;
                    case 1:setText("\u524D\u4E9B\u65E5\u5B50\u6709\u4E00\u7FA4\u602A\u7269\u8FDB\u6751\u6363\u4E71\uFF0C\u591A\u4E8F\u674E\u957F\u8001\u548C\u767D\u5E08\u7236\u6D88\u706D\u4E86\u602A\u7269\u3002/*");break;
                    case 2:setText("\u68EE\u6797\u91CC\u7684\u602A\u7269\u597D\u50CF\u8D8A\u5F80\u6DF1\u8D8A\u5371\u9669\uFF0C\u5343\u4E07\u4E0D\u53EF\u597D\u5947\u8FDB\u53BB\u3002/*");break;
                }break;
            case 2:
                switch(f){
                    // With scene 1's tables, frames 2 and 3 have keys 0 and 31. The image in slot
                    // 2 shows from offset 0, and the image in slot 3 takes over once index equals
                    // 31.
                    case 0:frameStart=2;frameEnd=4;setText("\u6751\u91CC\u5E74\u8F7B\u4EBA\u90FD\u8010\u4E0D\u4F4F\u5BC2\u5BDE\u53BB\u5916\u9762\u95EF\u8361\u4E86\uFF0C\u73B0\u5728\u53EA\u6709\u4F60\u4EEC\u51E0\u4E2A\u5728\u6751\u91CC\u3002/\u6211\u60F3\u5927\u5BB6\u90FD\u4F1A\u56DE\u6765\u7684\u3002/*");break;
                    case 1:frameStart=4;frameEnd=6;setText("\u4F60\u4EEC\u5FEB\u53BB\u597D\u597D\u4FEE\u70BC\uFF0C\u522B\u8F9C\u8D1F\u767D\u5E08\u7236\u7684\u6559\u8BF2\u3002/\u662F\uFF0C\u6211\u4EEC\u8FD9\u5C31\u53BB\u4FEE\u70BC\u3002/*");break;
                    case 2:frameStart=6;frameEnd=8;setText("\u767D\u5E08\u7236\u4E0D\u5728\u7684\u65F6\u540E\uFF0C\u6751\u91CC\u7684\u5B89\u5168\u5C31\u9760\u4F60\u4EEC\u4E86\u3002/\u653E\u5FC3\u5427\uFF0C\u6211\u4EEC\u7EDD\u4E0D\u4F1A\u8BA9\u602A\u7269\u8FDB\u6751\u91CC\u3002/*");break;
                }
                // Must come after setText, which clears boxAtTop. boxAtTop=true makes paint draw
                // the text box at the top instead of the bottom.
                boxAtTop=true;break;
            case 3:
                frameStart=1;frameEnd=2;
                switch(f){
                    case 0:setText("\u6700\u8FD1\u5173\u5BB6\u755C\u7684\u7B3C\u5B50\u603B\u662F\u4E0D\u77E5\u9053\u88AB\u8C01\u6253\u5F00\uFF0C\u8DD1\u5F97\u6EE1\u6751\u90FD\u662F\u3002/*");break;
                    case 1:setText("\u524D\u4E9B\u65E5\u5B50\u5728\u68EE\u6797\u91CC\u770B\u5230\u4E00\u4E2A\u5F88\u53EF\u6015\u7684\u602A\u7269\u3002\u8FD9\u6751\u5B50\u662F\u600E\u4E48\u4E86\uFF1F/*");break;
                    case 2:setText("\u6CA1\u60F3\u5230\u8FD9\u4E48\u4E00\u4E2A\u4E0E\u4E16\u9694\u7EDD\u7684\u6751\u5B50\u4E5F\u6709\u9EBB\u70E6\u3002/*");break;
                }break;
            case 4:
                switch(f){
                    case 0:frameStart=8;frameEnd=9;setText("\u5916\u9762\u602A\u7269\u5F88\u591A\uFF0C\u4F46\u662F\u6211\u4E0D\u6015\u3002/*");break;
                    case 1:frameStart=8;frameEnd=9;setText("\u6211\u4E5F\u60F3\u8DDF\u767D\u5CA9\u9E64\u5E08\u7236\u5B66\u4E60\u6B66\u529F\u3002/*");break;
                    // With scene 1's tables, frames 10 to 14 have keys 0, 8, 21, 41 and 59, which
                    // map to image slots 6, 7, 4, 7 and 6 as the five pages are turned.
                    case 2:frameStart=10;frameEnd=15;setText("\u6765\u73A9\u6349\u8FF7\u85CF\u5427\u3002/\u6069\uFF0C\u4F60\u4EEC\u8981\u4E0D\u8981\u4E00\u8D77\u6765\u73A9\uFF1F/\u7B97\u4E86\uFF0C\u8FD8\u6709\u4E8B\u60C5\uFF0C\u4F60\u4EEC\u5343\u4E07\u522B\u8DD1\u51FA\u6751\u5B50\u73A9\u3002/\u54FC\uFF01\u65E0\u804A\u6B7B\u4E86\uFF0C\u5728\u6751\u91CC\u4E00\u4E0B\u5C31\u88AB\u627E\u5230\u3002/\u771F\u65E0\u804A\uFF0C\u8FD8\u662F\u4E0D\u73A9\u4E86\u3002/*");break;
                }break;
            case 5:
                switch(f){
                    case 0:frameStart=9;frameEnd=10;setText("\u6751\u91CC\u5C0F\u5029\u548C\u5C0F\u5B81\u603B\u662F\u4E0D\u77E5\u9053\u85CF\u5728\u54EA\u91CC\uFF0C\u5927\u5BB6\u90FD\u627E\u4E0D\u5230\u3002/*");break;
                    case 1:frameStart=9;frameEnd=10;setText("\u5A18\u8DDF\u7239\u4E0D\u77E5\u9053\u4EC0\u4E48\u65F6\u5019\u56DE\u6765\u3002/*");break;
                    case 2:frameStart=10;frameEnd=15;setText("\u6765\u73A9\u6349\u8FF7\u85CF\u5427\u3002/\u6069\uFF0C\u4F60\u4EEC\u8981\u4E0D\u8981\u4E00\u8D77\u6765\u73A9\uFF1F/\u7B97\u4E86\uFF0C\u8FD8\u6709\u4E8B\u60C5\uFF0C\u4F60\u4EEC\u5343\u4E07\u522B\u8DD1\u51FA\u6751\u5B50\u73A9\u3002/\u54FC\uFF01\u65E0\u804A\u6B7B\u4E86\uFF0C\u5728\u6751\u91CC\u4E00\u4E0B\u5C31\u88AB\u627E\u5230\u3002/\u771F\u65E0\u804A\uFF0C\u8FD8\u662F\u4E0D\u73A9\u4E86\u3002/*");break;
                }break;
            case 6:
                frameStart=0;frameEnd=1;
                switch(f){
                    case 0:setText("\u6700\u8FD1\u5C0F\u5B69\u603B\u662F\u4E0D\u542C\u8BDD\u8DD1\u6751\u5916\u53BB\uFF0C\u7167\u987E\u4ED6\u4EEC\u6211\u90FD\u7D2F\u6B7B\u4E86\u3002/*");break;
                    case 1:setText("\u524D\u4E9B\u65E5\u5B50\u597D\u50CF\u542C\u5230\u674E\u56DB\u5BB6\u7684\u732A\u5728\u8BF4\u8BDD\uFF0C\u592A\u8BE1\u5F02\u4E86\u3002/*");break;
                    case 2:setText("\u4F60\u77E5\u9053\u5728\u9053\u5177\u5E97\u53EF\u4EE5\u5408\u6210\u4E00\u4E9B\u5947\u602A\u7684\u5B9D\u77F3\u5417\uFF1F/*");break;
                }break;
            case 7:
                frameStart=1;frameEnd=2;
                switch(f){
                    case 0:setText("\u7531\u4E8E\u5916\u9762\u7684\u602A\u7269\u5C01\u9501\u4E86\u6751\u5B50\uFF0C\u6700\u8FD1\u83DC\u8272\u6709\u4E9B\u5C11\u3002/*");break;
                    case 1:setText("\u597D\u50CF\uFF0C\u6BCF\u5BB6\u90FD\u6709\u4EBA\u628A\u4E00\u4E9B\u5403\u5F97\u4E1C\u897F\u5077\u5077\u85CF\u4E86\u8D77\u6765\u3002/*");break;
                    case 2:setText("\u5509\uFF0C\u6700\u8FD1\u5C0F\u5B69\u8D8A\u6765\u8D8A\u95F9\u4E86\u3002/*");break;
                }break;
            case 8:
                // Scene 22's greeting. Its range spans the whole one-entry table, the menu cursor
                // starts at (4,173), and farewell is false, so the end of this page opens the
                // menu.
                frameStart=0;
                frameEnd=frameKeys.length;
                cx=4;cy=173;farewell=false;
                setText("\u6b22\u8fce\u5149\u4e34\uff0c\u672c\u5e97\u4ef7\u683c\u516c\u9053\uff0c\u7ae5\u53df\u65e0\u6b3a\u3002/*");
            break;
            case 9:
                // farewell is true, so reaching the '/' does not reopen the menu and the next page
                // runs on to '*', which closes the dialogue.
                frameStart=0;frameEnd=frameKeys.length;
                farewell=true;setText("\u6B22\u8FCE\u4E0B\u6B21\u5149\u4E34\u3002/*");
                break;
            case 10:
                frameStart=0;frameEnd=frameKeys.length;
                // Scene 21's greeting. It always starts on the main page (buySubmenu false) with
                // the cursor at (4,169).
                buySubmenu=false;cx=4;cy=169;farewell=false;
                setText("\u6B22\u8FCE\u5149\u4E34\uFF0C\u522B\u770B\u6211\u8FD9\u5E97\u5C0F\uFF0C\u53EF\u662F\u85CF\u6709\u5F88\u591A\u73CD\u8D35\u6B66\u5668\u7684\u3002/*");
                break;
            case 11:
                frameStart=0;frameEnd=frameKeys.length;
                farewell=true;setText("\u591A\u8C22\u60E0\u987E\u3002/*");
                break;
            case 12:
                frameStart=2;frameEnd=3;
                switch(f){
                    case 0:setText("\u6751\u5916\u6709\u9897\u5DE8\u5927\u7684\u8001\u6811\uFF0C\u5E38\u6709\u4EBA\u542C\u89C1\u6811\u5728\u6253\u9F3E\u5462\uFF0C\u771F\u6050\u6016\u3002/*");break;
                    case 1:setText("\u6751\u5916\u6709\u4E2A\u67AF\u6811\u6D1E\u91CC\u6709\u5F88\u591A\u91CE\u517D\u602A\u7269\u3002/*");break;
                    case 2:setText("\u6751\u957F\u8001\u4E86\uFF0C\u597D\u591A\u4E8B\u90FD\u7531\u674E\u957F\u8001\u505A\u4E3B\u3002/*");break;
                }break;
            case 13:
                frameStart=3;frameEnd=4;
                switch(f){
                    case 0:setText("\u6751\u91CC\u7684\u94C1\u57FA\u672C\u7528\u5149\u4E86\uFF0C\u6211\u4E5F\u95F2\u7740\u56DB\u5904\u6CA1\u4E8B\u5E72\u3002/*");break;
                    case 1:setText("\u5E08\u7236\u8FD9\u4F1A\u6B63\u56E0\u4E3A\u6CA1\u94C1\u53EF\u6253\u53D1\u6101\u5462\u3002/*");break;
                    case 2:setText("\u5982\u679C\u4F60\u6709\u5B9D\u77F3\u5E08\u7236\u4F1A\u7ED9\u4F60\u6253\u5230\u6B66\u5668\u88C5\u5907\u4E0A\u3002/*");break;
                }break;
            case 14:
                frameStart=0;
                // An empty range: drawFrame never matches and draws the frame left in
                // currentFrame.
                frameEnd=0;
                setText("\u674E\u957F\u8001\u6709\u4E8B\u627E\u4F60\u4EEC\uFF0C\u5FEB\u53BB\u89C1\u4ED6\u5427\u3002/*");
                break;
            case 15:
                frameStart=0;
                frameEnd=1;
                setText("\u53BB\u5BFB\u627E\u5750\u9A91\u7684\u5730\u65B9\u4E00\u5B9A\u5371\u673A\u56DB\u4F0F\uFF0C\u4F60\u4EEC\u4E00\u5B9A\u8981\u901A\u8FC7\u8FD9\u6B21\u8003\u9A8C\u3002/*");
                break;
            case 16:
                frameStart=1;
                frameEnd=2;
                setText("\u53BB\u68EE\u6797\u6DF1\u5904\u627E\u6211\u7684\u5750\u9A91\u5427\uFF0C\u90A3\u91CC\u6709\u4E0D\u5C11\u51F6\u731B\u602A\u7269\uFF0C\u6700\u597D\u6709\u6240\u89C9\u609F\u3002/*");
                break;
            case 17:
                frameStart=0;
                frameEnd=2;
                setText("\u6211\u4E0D\u5728\u671F\u95F4\u4F60\u4EEC\u6709\u6CA1\u6709\u5077\u61D2\uFF1F/\u5443\u2026\u5F53\u7136\u6CA1\u6709\u3002/*");
                break;
            case 18:
                frameStart=0;
                frameEnd=2;
                setText("\u62FF\u5230\u516B\u5366\u955C\u4E86\u5417\uFF1F/\u8FD8\u6CA1\u6709\u2026/*");
                break;
            case 19:
                frameStart=0;
                frameEnd=1;
                setText("\u7834\u89E3\u8FD8\u9700\u8981\u4E00\u6BB5\u65F6\u95F4\uFF0C\u4F60\u4EEC\u5148\u53BB\u8F6C\u8F6C\u5427\u3002/*");
                break;
		  case 20:
			frameStart=0;
			frameEnd=2;
			setText("\u6D1E\u4E2D\u4E0D\u77E5\u9053\u662F\u600E\u6837\u7684\u602A\u7269\uFF0C\u4E00\u5B9A\u8981\u5C0F\u5FC3\u8C28\u614E\u3002/\u6069\uFF0C\u6211\u4F1A\u7167\u987E\u597D\u5927\u5BB6\u7684\u3002/*");
			break;
		case 21:
			frameStart=0;
			frameEnd=1;
			setText("\u5FEB\u53BB\u89C1\u4F60\u4EEC\u5E08\u7236\u5427\u3002/*");
			break;
		case 22:
			frameStart=0;
			frameEnd=2;
			setText("\u8BF7\u4E00\u5B9A\u5C06\u795D\u878D\u4E4B\u5251\u5E26\u56DE\u6765\u3002/\u60A8\u5C31\u653E\u5FC3\u5427\u3002/*");
			break;
		case 23:
			frameStart=0;
			frameEnd=1;
			setText("\u6709\u4E86\u6728\u7075\u73E0\u548C\u795D\u878D\u4E4B\u5251\u5C31\u80FD\u5EFA\u7ACB\u5F3A\u5927\u7684\u70C8\u706B\u7ED3\u754C\u62B5\u6297\u9B54\u65CF\uFF0C\u8FD9\u4E0B\u6751\u5B50\u7EC8\u4E8E\u5B89\u5168\u4E86\u3002/*");
			break;  
		  case 24:
			 // No range is set here, so the range from the previous dialogue stays in force.
			 switch(f){
                case 0:setText("\u8FD9\u51E0\u5929\u603B\u89C9\u5F97\u6751\u91CC\u53EF\u80FD\u4F1A\u53D1\u751F\u4EC0\u4E48\u7978\u4E8B\u3002/*");break;
                case 1:setText("\u767D\u5CA9\u9E64\u548C\u6211\u9690\u5C45\u5728\u6B64\u4E00\u8F6C\u773C\u5C31\u7ECF\u8FC710\u5E74\u4E86\u3002/*");break;
                case 2:setText("\u9B54\u65CF\u597D\u50CF\u5F00\u59CB\u8822\u8822\u6B32\u52A8\uFF0C\u771F\u62C5\u5FC3\u4E16\u4E0A\u4F1A\u518D\u8D77\u52AB\u96BE\u3002/*");break;
            }break;
			case 26:
				// With scene 1's tables, keys 0, 34, 47 and 69 alternate image slots 2, 3, 2 and 3
				// across the four pages.
				frameStart=15;
				frameEnd=19;setText("\u6B22\u8FCE\u6765\u5230\u7075\u5F71\u6751\uFF0C\u6211\u662F\u8FD9\u91CC\u7684\u6751\u957F\uFF0C\u6700\u8FD1\u6751\u5B50\u5916\u4E0D\u592A\u592A\u5E73\uFF0C\u4F60\u4EEC\u8981\u5C0F\u5FC3\u554A\u3002/\u6211\u4EEC\u662F\u6765\u627E\u767D\u5CA9\u9E64\u5E08\u4F2F\u7684\u3002/\u539F\u6765\u662F\u767D\u5CA9\u9E64\u5E08\u7236\u7684\u5F1F\u5B50\uFF0C\u4ED6\u5C31\u5728\u4E2D\u95F4\u7684\u623F\u95F4\u3002/\u8C22\u8C22\u3002/*");
				break;
			case 27:
				frameStart=19;
				frameEnd=20;setText("\u8FD8\u662F\u5148\u53BB\u627E\u767D\u5E08\u4F2F\u5427\u3002/*");
				break;
			case 99:
				// With scene 3's tables, keys 0, 14, 24, 65, 71, 109, 122 and 160 map to image
				// slots 4, 5, 4, 6, 4, 6, 4 and 7, and the box is placed at the top.
				frameStart=4;
				frameEnd=12;
				setText("\u54fc\u54E7\uFF0C\u770B\u6765\u4F60\u5BF9\u6211\u5F88\u611F\u5174\u8DA3\uFF1F/\u732A\u3001\u732A\u8BF4\u8BDD\u4E86\uFF01\uFF01\uFF01/\u5982\u4ECA\u5996\u602A\u90FD\u5927\u6447\u5927\u6446\u8FC7\u8857\u4E86\uFF0C\u732A\u4F1A\u8BF4\u8BDD\u53C8\u6709\u4EC0\u4E48\u7A00\u5947\uFF1F\u770B\u4F60\u6837\u5B50\u8FD8\u7B97\u806A\u660E\uFF0C\u6765\u731C\u4E2A\u95EE\u9898\u5427\u3002/\u4EC0\u4E48\u95EE\u9898\uFF1F/\u6709\u6B21\u6211\u9047\u5230\u4E00\u6761\u6CB3\uFF0C\u4E0A\u9762\u6709\u4E00\u5EA7\u65AD\u6865\uFF0C\u4F60\u731C\u6211\u662F\u600E\u4E48\u8FC7\u53BB\u7684\uFF1F/\uFF11\uFF0D\u6E38\u6CF3\u3000\uFF12\uFF0D\u5750\u8239/\u732A\u4E5F\u4F1A\u6E38\u6CF3\uFF1F\u6211\u731C\u662F\u5750\u8239\u3002/\u54C8\u54C8\uFF0C\u9519\u4E86\uFF01\u7B54\u6848\u662F\u201C\u732A\u201D\u6B63\u5728\u60F3\u3002\u8FD9\u9897\u4E5D\u5723\u4E39\u9001\u4F60\uFF0C\u597D\u597D\u60F3\u60F3\u6B63\u786E\u7B54\u6848\u5427\uFF0C\u54C8\u54C8\u3002/\u2026\u2026/*");
				boxAtTop=true;break;  
	    }
    }
    
    /**
     * Copies into a fresh array, so the caller's array is not kept.
     */
    private void setFrameKeys(int[] dt) {
    	frameKeys = new int[dt.length];
    	for(int i=0;i<dt.length;i++) {
    		frameKeys[i] = dt[i];
    	}
    }
    
    private void setFrameImages(int[] dt) {
    	frameImages = new int[dt.length];
    	for(int i=0;i<dt.length;i++) {
    		frameImages[i] = dt[i];
    	}
    }
	/**
	 * Shows dialogue n from its first character, as the menu's own leave paths do: a shop
	 * sub-panel calls this on closing (9 and 11 are the farewells of shops 22 and 21).
	 */
	final void open(int n){
		// If showDialogue returned early, the reveal state is still rewound, so the previous text
		// is shown again from its start.
		showDialogue(n);
		charX = 0;
		charY = 0;
		charCount = 0;
		index = 0;
		lineBreakNeeded = false;
		lineFilled = false;
		lineCharCount = 0;
		max = 0;
		menuOpen=false;
	}
	/**
	 * Like setText, it returns early while BattleCanvas.isTamperedKey11Again() is true, so the old
	 * images and scene stay. A scene with no case loads nothing after release.
	 */
	final void loadScene(int scene){
    	if(BattleCanvas.isTamperedKey11Again()){return;}
		// Clears the previous scene's images first, so a branch that loads nothing leaves only
		// empty slots.
		releaseImages();
		this.scene = scene;
		switch(scene){
			case 1: {
				herdImage = new Image[8];
				// Entries not assigned stay 0, so frames 0, 1, 2, 4, 6, 8, 9, 10 and 15 all start
				// at offset 0. Which one applies depends on the range the dialogue picks.
				int[] lmyKeys = new int[20];
				lmyKeys[3] = 31;
				lmyKeys[5] = 20;
				lmyKeys[7] = 21;
				lmyKeys[11] = 8;
				lmyKeys[12] = 21;
				lmyKeys[13] = 41;
				lmyKeys[14] = 59;
				lmyKeys[16] = 34;
				lmyKeys[17] = 47;
				lmyKeys[18] = 69;
				setFrameKeys(lmyKeys);
				// Each value is a herdImage slot from 0 to 7, matching the eight images loaded
				// below.
				int[] ifs = new int[20];
				ifs[0] = 0;
				ifs[1] = 1;
				ifs[2] = 2;
				ifs[3] = 3;
				ifs[4] = 2;
				ifs[5] = 4;
				ifs[6] = 2;
				ifs[7] = 5;
				ifs[8] = 6;
				ifs[9] = 7;
				ifs[10] = 6;
				ifs[11] = 7;
				ifs[12] = 4;
				ifs[13] = 7;
				ifs[14] = 6;
				ifs[15] = 2;
				ifs[16] = 3;
				ifs[17] = 2;
				ifs[18] = 3;
				ifs[19] = 3;
				setFrameImages(ifs);
				// All loads share one try block, so an IOException leaves this slot and every
				// later slot null.
				try {
					herdImage[0] = Image.createImage("/herd/lce.png");
					herdImage[1] = Image.createImage("/herd/dyw.png");
					herdImage[2] = Image.createImage("/herd/cz.png");
					herdImage[3] = Image.createImage("/herd/xl_1.png");
					herdImage[4] = Image.createImage("/herd/xl_8.png");
					herdImage[5] = Image.createImage("/herd/lmy_2.png");
					herdImage[6] = Image.createImage("/herd/xhz.png");
					herdImage[7] = Image.createImage("/herd/xq_2.png");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
			}
			case 3:
				herdImage = new Image[8];
				// Frames 0 to 4 keep key 0, and the larger keys only apply to long dialogues such
				// as 99.
				int[] lheKeys = new int[12];
				lheKeys[5] = 14;
				lheKeys[6] = 24;
				lheKeys[7] = 65;
				lheKeys[8] = 71;
				lheKeys[9] = 109;
				lheKeys[10] = 122;
				lheKeys[11] = 160;
				setFrameKeys(lheKeys);
				int[] ifs2 = new int[12];
				ifs2[0] = 0;
				ifs2[1] = 1;
				ifs2[2] = 2;
				ifs2[3] = 3;
				ifs2[4] = 4;
				ifs2[5] = 5;
				ifs2[6] = 4;
				ifs2[7] = 6;
				ifs2[8] = 4;
				ifs2[9] = 6;
				ifs2[10] = 4;
				ifs2[11] = 7;
				setFrameImages(ifs2);
				try {
					herdImage[0] = Image.createImage("/herd/ad.png");
					herdImage[1] = Image.createImage("/herd/lwe.png");
					herdImage[2] = Image.createImage("/herd/xzy.png");
					herdImage[3] = Image.createImage("/herd/cm_1.png");
					herdImage[4] = Image.createImage("/herd/dudu.png");
					herdImage[5] = Image.createImage("/herd/xl_6.png");
					herdImage[6] = Image.createImage("/herd/xl_3.png");
					herdImage[7] = Image.createImage("/herd/xl_4.png");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
			case 21:
				// Twenty slots are made and 0 to 17 are filled. paint uses 0 to 9 on the main
				// page, and 10 to 17 plus 2 and 7 on the buy page.
				uiImage = new Image[20]; 
				try {
					uiImage[0] = Image.createImage("/ui/ma.png");
					uiImage[1] = Image.createImage("/ui/se.png");
					uiImage[2] = Image.createImage("/ui/bac.png");
					uiImage[3] = Image.createImage("/ui/xq.png");
					uiImage[4] = Image.createImage("/ui/qh.png");
					uiImage[5] = Image.createImage("/ui/mai.png");
					uiImage[6] = Image.createImage("/ui/mai1.png");
					uiImage[7] = Image.createImage("/ui/backw.png");
					uiImage[8] = Image.createImage("/ui/zbqh.png");
					uiImage[9] = Image.createImage("/ui/xqbs.png");
					uiImage[10] = Image.createImage("/ui/wqw.png");
					uiImage[11] = Image.createImage("/ui/fjw.png");
					uiImage[12] = Image.createImage("/ui/ssw.png");
					uiImage[13] = Image.createImage("/ui/fbw.png");
					uiImage[14] = Image.createImage("/ui/wq.png");
					uiImage[15] = Image.createImage("/ui/fj.png");
					uiImage[16] = Image.createImage("/ui/ss.png");
					uiImage[17] = Image.createImage("/ui/fb.png");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// The menu starts on its main page with the cursor at the top-left cell.
				buySubmenu=false;cx=4;cy=169;
				// A single frame with key 0 and image slot 0, so any dialogue range starting at 0
				// shows this image.
				herdImage = new Image[1];  	
				frameKeys = new int[1];
				frameImages = new int[1];
				frameImages[0] = 0;
				frameKeys[0] = 0;
				try {
					herdImage[0] = Image.createImage("/herd/tj_1.png");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
			case 22:
				// Slot 0 is drawn twice in paint as the background of both menu rows. Slots 1 to 7
				// are labels and their captions.
				uiImage = new Image[8];
				try {
					uiImage[0] = Image.createImage("/fight/for.png");
					uiImage[1] = Image.createImage("/ui/ma.png");
					uiImage[2] = Image.createImage("/ui/se.png");
					uiImage[3] = Image.createImage("/ui/bs.png");
					uiImage[4] = Image.createImage("/ui/mai.png");
					uiImage[5] = Image.createImage("/ui/mai1.png");
					uiImage[6] = Image.createImage("/ui/bsh.png");
					uiImage[7] = Image.createImage("/ui/backw.png");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				herdImage = new Image[1];  	
				frameKeys = new int[1];
				frameImages = new int[1];
				frameImages[0] = 0;
				frameKeys[0] = 0;
				try {
					herdImage[0] = Image.createImage("/herd/djs.png");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
			case 23:
				// Below stage 12, nothing is loaded after the release.
				if(m.game.stage>=12){
					try {
					if(m.game.stage==12){
						herdImage = new Image[1];
						setFrameKeys(new int[1]);
						setFrameImages(new int[1]);
						herdImage[0]=Image.createImage("/herd/yh_1.png");
					}else if(m.game.stage==17){
						// Both keys are 0, so at offset 0 both frames match. Slot 1 is drawn over
						// slot 0 and becomes currentFrame.
						herdImage = new Image[2];
						int[] ihKeys = new int[2];
						setFrameKeys(ihKeys);
						int[] ifs = new int[2];
						ifs[0] = 0;
						ifs[1] = 1;
						setFrameImages(ifs);
						herdImage[0]=Image.createImage("/herd/yh_3.png");
						herdImage[1]=Image.createImage("/herd/zdq_1.png");
					}else{
						// Covers stages 13 to 16 and 18 upward. Slot 1 takes over once index
						// equals 14, if the dialogue's range includes frame 1.
						herdImage = new Image[2];
						int[] ihKeys = new int[2];
						ihKeys[1] = 14;
						setFrameKeys(ihKeys);
						int[] ifs = new int[2];
						ifs[0] = 0;
						ifs[1] = 1;
						setFrameImages(ifs);
						herdImage[0]=Image.createImage("/herd/yh_1.png");
						herdImage[1]=Image.createImage("/herd/xl_4.png");
					}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					}
				break;
			case 25:
				try {
					if(m.game.stage>=5){
						// The second image appears at offset 9 in stages 5 to 7, offset 21 in
						// stage 9 and offset 13 in stage 13. Stages 8, 11, 10, 12 and 14 upward
						// show one image only.
						if(m.game.stage==5||m.game.stage==6||m.game.stage==7){
							herdImage = new Image[2];
							int[] ilhKeys = new int[2];
							ilhKeys[1] = 9;
							setFrameKeys(ilhKeys);
							int[] ifs = new int[2];
							ifs[0] = 0;
							ifs[1] = 1;
							setFrameImages(ifs);
							herdImage[0]=Image.createImage("/herd/lzl_2.png");
							herdImage[1]=Image.createImage("/herd/xl_8.png");
						}else if(m.game.stage==8){
							herdImage = new Image[1];
							setFrameKeys(new int[1]);
							setFrameImages(new int[1]);
							herdImage[0]=Image.createImage("/herd/lzl_3.png");
						}else if(m.game.stage==9){
							herdImage = new Image[2];
							int[] ilhKeys = new int[2];
							ilhKeys[1] = 21;
							setFrameKeys(ilhKeys);
							int[] ifs = new int[2];
							ifs[0] = 0;
							ifs[1] = 1;
							setFrameImages(ifs);
							herdImage[0]=Image.createImage("/herd/lzl_2.png");
							herdImage[1]=Image.createImage("/herd/lmy_1.png");
						}else if(m.game.stage==11){
							herdImage = new Image[1];
							setFrameKeys(new int[1]);
							setFrameImages(new int[1]);
							herdImage[0]=Image.createImage("/herd/lzl_3.png");
						}else if(m.game.stage==13){
							herdImage = new Image[2];
							int[] ilhKeys = new int[2];
							ilhKeys[1] = 13;
							setFrameKeys(ilhKeys);
							int[] ifs = new int[2];
							ifs[0] = 0;
							ifs[1] = 1;
							setFrameImages(ifs);
							herdImage[0]=Image.createImage("/herd/lzl_2.png");
							herdImage[1]=Image.createImage("/herd/xl_3.png");
						}else{
							herdImage = new Image[1];
							setFrameKeys(new int[1]);
							setFrameImages(new int[1]);
							herdImage[0]=Image.createImage("/herd/lzl_3.png");
						}
					}else{
						herdImage = new Image[1];
						setFrameKeys(new int[1]);
						setFrameImages(new int[1]);
						herdImage[0]=Image.createImage("/herd/lzl_2.png");
					}					
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
		}
	}
	
	/**
	 * This check uses BattleCanvas.isTamperedKey11() rather than the Again variant used by the
	 * text setters.
	 */
	public final void onKey(int key){
    	if(BattleCanvas.isTamperedKey11()){return;}
    	if(menuOpen){
        	// Scene 22's menu is a 2 by 2 grid: columns cx 4 and 88, rows cy 173 and 199.
        	if(this.scene==22){
    			switch(key){
    			// 50, 56, 52, 54 and 53 are the Canvas KEY_NUM2, 8, 4, 6 and 5 codes, each paired
    			// with a negative device key code for the same direction or select.
    			case -1:
    			case 50:
    				// It moves only from the other row, so the cursor cannot leave the grid.
    				if(cy==199){
    					cy=173;
    				}
    				break;
    			case -2:
    			case 56:
    				if(cy==173){
    					cy=199;
    				}
    				break;
    			case -3:
    			case 52:
    				if(cx==88){
    					cx=4;
    				}
    				break;
    			case -4:
    			case 54:
    				if(cx==4){
    					cx=88;
    				}
    				break;
    			case -5:
    			case 53:
    				// Each cell maps to one action. The three hand-offs close the menu and leave
    				// the cursor where it is.
    				if(cx==4&&cy==173){
    					m.game.openScrollMenu(1);menuOpen=false;
    				}else if(cx==4&&cy==199){
    					m.game.openItemMenu();menuOpen=false;
    				}else if(cx==88&&cy==173){
    					m.game.craftPanel=new CraftPanel(m.game);menuOpen=false;
    				}else if(cx==88&&cy==199){
    					// Leaving starts farewell dialogue 9 from its first character and puts the
    					// cursor back on the first cell for the next visit.
    					showDialogue(9);
    					charX = 0;
    					charY = 0;
    					charCount = 0;
    					index = 0;
    					lineBreakNeeded = false;
    					lineFilled = false;
    					lineCharCount = 0;
    					max = 0;
    					cx=4;cy=173;
    					menuOpen=false;
    				}
    				break;
    			}
    			return;
        	}
    		// Scene 21's menu has rows at cy 169, 187 and 205. The bottom row exists only at cx 4.
    		switch(key){
    		case -1:
    		case 50:
    			// Moving up from 205 is only allowed at cx 4, which is the only column that row
    			// has.
    			if(cy==187){
    				cy=169;
    			}else if(cy==205&&cx==4){
    				cy=187;
    			}
    			break;
    		case -2:
    		case 56:
    			if(cy==169){
    				cy=187;
    			}else if(cy==187&&cx==4){
    				cy=205;
    			}
    			break;
    		case -3:
    		case 52:
				// Sideways moves are limited to the top two rows, so the bottom row never gets cx
				// 88.
				if(cx==88&&cy<=187){
					cx=4;
				}
				break;
    		case -4:
    		case 54:
				if(cx==4&&cy<=187){
					cx=88;
				}
				break;
    		case -5:
    		case 53:
    			// On the main page this cell only flips to the buy page. The menu stays open and
    			// the cursor stays put, so the same four cells then open scroll menus 2 to 5.
    			if(cx==4&&cy==169){
    				if(buySubmenu)
    				{m.game.openScrollMenu(2);menuOpen=false;}
    				else
    				{buySubmenu=true;}
    			}else if(cx==4&&cy==187){
    				if(buySubmenu)
    				{m.game.openScrollMenu(3);menuOpen=false;}
    				else
    				{m.game.openItemMenu();menuOpen=false;}
    			}else if(cx==88&&cy==169){
    				if(buySubmenu)
    				{m.game.openScrollMenu(4);menuOpen=false;}
    				else
    				{m.game.enhancePanel=new EnhancePanel(m.game);menuOpen=false;}
    			}else if(cx==88&&cy==187){
    				if(buySubmenu)
    				{m.game.openScrollMenu(5);menuOpen=false;}
    				else
    				{m.game.inlayPanel = new InlayPanel(m.game);menuOpen=false;}
    			}else if(cx==4&&cy==205){
					// The bottom cell leaves from either page with farewell 11 and resets the
					// cursor to (4,169).
					menuOpen=false;
					showDialogue(11);
					charX = 0;
					charY = 0;
					charCount = 0;
					index = 0;
					lineBreakNeeded = false;
					lineFilled = false;
					lineCharCount = 0;
					max = 0;
					cx=4;cy=169;
				}
				break;
    		}
    		return;
    	}
		// Example: a 12-character page followed by '/'. Paint 13 reaches the '/' with
		// lineCharCount 12. The press sets index and max to 12, then index to 13 to skip the
		// separator, and typing resumes at offset 13.
		if(key==-5||key==53){
			if(lineFilled){
				index+=lineCharCount;max=index;
				if(lineBreakNeeded){
					// Steps over the '/' so the next page does not begin with it.
					index++;
					lineBreakNeeded=false;
					// In a shop, the end of the greeting's first page opens the menu. During a
					// farewell the text continues instead.
					if((this.scene==21||this.scene==22)&&!farewell){
						menuOpen=true;
					}
				}charX=0;
				charY=0;
				lineFilled=false;
			}else{
				// The page is still typing, so 35 more characters are revealed at once. drawText
				// still stops at the next '/', '*' or full box.
				max+=35;
			}
			
		}
	}

	/**
	 * frame is the page start offset. A key matching it selects that frame's image. When several
	 * keys match, the last one is left in currentFrame and is drawn on top.
	 */
	private void drawFrame(int frame,Graphics g,int x,int y) {
    	if(BattleCanvas.isTamperedKey11()){return;}
		boolean noMatch=true;
		for(int i=frameStart;i<frameEnd;i++) {
			if(frame==frameKeys[i]) {
				noMatch=false;
				currentFrame=i;
	    		// Anchor 20 is Graphics.TOP|Graphics.LEFT. The image is placed at x 0 whatever x
	    		// is passed.
	    		g.drawImage(herdImage[frameImages[i]], 0, y, 20);
			}
    	}
		// Between keys, the last matched frame stays on screen, so an image persists over the
		// following pages.
		if(noMatch){
			g.drawImage(herdImage[frameImages[currentFrame]], 0, y, 20);
		}
    }
	
	private void drawText(StringBuffer sb,int letterCount,int dpch,Font font,Graphics g){
    	if(BattleCanvas.isTamperedKey11()){return;}
		charX = 0;
		charY = 0;
		charCount = 0;
		// One more character is revealed on each paint, which produces the typing effect.
		max++;
		// dpch 3 draws the box and image at y 0, and dpch 163 draws them at y 160.
		if(dpch==3){
			g.drawImage(m.game.talkImage, 0, 0, 20);
			drawFrame(index,g,0,0);
		}
		if(dpch==163){
			g.drawImage(m.game.talkImage, 0, 160, 20);
			drawFrame(index,g,0,160);
		}
		// '/' ends a page, '*' ends the whole dialogue
		int i = index;
		while (i < max) {
			// A row is about 100 pixels wide and the box holds two rows 27 pixels apart.
			// Overflowing the second row ends the page without consuming a character.
			if (charX >= 100) {
				if (charY != 0) {
					lineFilled = true;
					// In a shop, a full box sitting on a '/' still counts as a page end, so the
					// next press can open the menu.
					if ((this.scene==21||this.scene==22) && sb.charAt(i) == '/') {
						lineBreakNeeded = true;
					}
					break;
				}
				charY+=27;
				charX=0;
			}
			if (sb.charAt(i) == '/') {
				// A '/' at the start of a page is skipped here, which happens when a full box
				// ended right before it outside a shop.
				if (charX == 0 && charY == 0) {
					index++;
				} else {
					lineFilled = true;
					lineBreakNeeded = true;
				}
				break;
			}
			// Reaching '*' ends the dialogue. It clears the map's pending event and the game's
			// queued action, then rewinds every reveal field and returns without updating
			// lineCharCount.
			if(sb.charAt(i) == '*') {
				m.hasPendingEvent = false;
				m.game.actionQueued = false;
				// Only modes 1 and 3 release the override on the first two NPCs.
				if(mode==1||mode==3){
					m.npcs.npcs[0].overridden=false;
					m.npcs.npcs[1].overridden=false;
					// Reward is handed out once. actionDone and clearing npcs[4].overridden both
					// keep it from repeating.
					if(m.game.stage == 17 && !m.game.actionDone && mode==3 && m.npcs.npcs[4].overridden) {
				    	m.game.mission.itemUse.addItem("\u4e5d\u5723\u4e39");
				    	m.game.mission.itemUse.rebuildItems();
				    	m.game.actionDone = true;
						m.npcs.npcs[4].overridden = false;
					}
				}
				charX = 0;
				charY = 0;
				charCount = 0;
				index = 0;
				lineBreakNeeded = false;
				lineFilled = false;
				lineCharCount = 0;
				max = 0;
				return;
			}
			// Characters are drawn with their left edge at x 53, vertically centred on y 15 for
			// the top box or y 175 for the bottom box, then shifted by the row offset.
			g.setColor(0xFFFF99);
			if(dpch==3){
				g.drawChar(sb.charAt(i), 21+32+charX, 15-GameMidlet.font.getHeight()/2+charY, 20);
			}else{
				g.drawChar(sb.charAt(i), 21+32+charX, 175-GameMidlet.font.getHeight()/2+charY, 20);
			}
			charCount++;
			charX+=font.charWidth(sb.charAt(i));
			i++;
		}
		// onKey reads this on the next select press to know how far the page reached.
		lineCharCount = charCount;
    }
	
	public final void paint(Graphics g){
		// While menuOpen is set the menu replaces the text box, and onKey handles only menu navigation.
		if(menuOpen){
        	// The menu always uses the bottom box position, whatever boxAtTop says.
        	g.drawImage(m.game.talkImage, 0, 160, 20);
			if(this.scene==22){
				g.drawImage(uiImage[0], 3, 5+162, 20);
				g.drawImage(uiImage[0], 3, 5+162+26, 20);
				// mission.images[20] is the cursor, drawn at (cx, cy) before the labels.
				g.drawImage(m.game.mission.images[20],cx,cy,20);
			    g.drawImage(uiImage[1], 23, 7+162, 20);
			    g.drawImage(uiImage[2], 23, 7+188, 20);
				g.drawImage(uiImage[3], 107, 7+162, 20);
				g.drawImage(uiImage[4], 23+16, 7+163, 20);
				g.drawImage(uiImage[5], 23+16, 7+189, 20);
				g.drawImage(uiImage[6], 23+100, 7+163, 20);
				g.drawImage(uiImage[7], 23+100, 7+189, 20);
				g.drawImage(m.game.mission.images[46],23+84,7+188,20);
			}else{
				g.drawImage(m.game.mission.images[20],cx,cy,20);
				// The main page and buy page share the bottom row images 2 and 7, so the leave
				// cell looks the same on both.
				if(!buySubmenu){
					g.drawImage(uiImage[0], 23, 165, 20);
					g.drawImage(uiImage[1], 23, 183, 20);
					g.drawImage(uiImage[2], 23, 201, 20);
					g.drawImage(uiImage[4], 23+84, 165, 20);
					g.drawImage(uiImage[3], 23+84, 183, 20);
					g.drawImage(uiImage[5], 23+16, 166, 20);
					g.drawImage(uiImage[6], 23+16, 184, 20);
					g.drawImage(uiImage[7], 23+16, 202, 20);
					g.drawImage(uiImage[8], 23+100, 166, 20);
					g.drawImage(uiImage[9], 23+100, 184, 20);
				}else{
					g.drawImage(uiImage[14], 23, 165, 20);
					g.drawImage(uiImage[15], 23, 183, 20);
					g.drawImage(uiImage[16], 23+84, 165, 20);
					g.drawImage(uiImage[17], 23+84, 183, 20);
					g.drawImage(uiImage[10], 23+16, 166, 20);
					g.drawImage(uiImage[11], 23+16, 184, 20);
					g.drawImage(uiImage[12], 23+100, 166, 20);
					g.drawImage(uiImage[13], 23+100, 184, 20);
					g.drawImage(uiImage[2], 23, 201, 20);
					g.drawImage(uiImage[7], 23+16, 202, 20);
				}
			}
		} else if (!boxAtTop) {
			// boxAtTop selects the box position: 163 draws at the bottom and 3 at
			// the top.
			drawText(text,53,163,GameMidlet.font,g);
		} else {
			drawText(text,53,3,GameMidlet.font,g);
		}
	}
}
