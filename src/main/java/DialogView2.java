/*
 * Draws a speech bubble with a speaker portrait and types its text one more character per render
 * call, two lines per page, pausing at set text positions to play a small pointer animation. setup
 * copies the script arrays and loads portraits, render reveals text or plays the animation, and
 * onKeyPressed either completes the current page or turns to the next. render and onKeyPressed
 * share textIndex, revealEnd, lineFull, wrapPending and awaitingInput, so a page turns only on a
 * key press after render has set lineFull.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogView2
{
  protected StringBuffer text; // 文字
  int layout = 3; // 版面配置
  public Image bubbleImage; // 對話框背景
  private Image pointerImage; // 點擊訊息圖片
  private int[] frameKeys; // 切換角色圖片的字串位置
  private int[] frameIds; // 角色圖片編號

  protected Image[] images;

  private DialogScript renderer;
  private int currentFrame = 0; // 當前角色圖片編號
  private int penX = 0; // X座標
  private int penY = 0; // Y座標
  private int charsDrawn = 0; // 字數計算
  public int textIndex = 0; // 字串當前指標
  private boolean wrapPending; // 下一字串是否換行過
  private boolean lineFull; // 是否加入了新的一行
  private int revealEnd = 0; //字串尾指標

  private int[] triggerPoints; // 等待點陣列
  private int[] triggerStates; // 停頓動畫類型
  private int triggerState; // 動畫當前狀態編號
  private int offsetX; // 動畫X座標
  private int offsetY; // 動畫Y座標
  private int[] offsetXs; // 記憶動畫X座標
  private int[] offsetYs; // 記憶動畫Y座標

  private int visibleCount; // 可視字串數

  private int[] highlightIndexes; // 反白字元的位置

  private byte animFrame; // 動畫幀數
  private byte animTick; // 動畫幀計數
  private boolean typing = true; // 是否顯示字串（否則播放動畫）
  private boolean awaitingInput; // 是否已處理等待點

  public boolean hidden = true;

  public final void render(Graphics paramGraphics)
  {

    if (hidden)
      return;

	/* 是否顯示完整字串或動畫 */
    if (!awaitingInput)
      for (int i = 0; i < triggerPoints.length; i++)
        if ((textIndex == triggerPoints[i]) && (!awaitingInput))
        {
          // Pause points are matched against textIndex, the start of the current page, not the
          // reveal position; awaitingInput keeps one point from firing again until a key press
          // clears it.
          triggerState = triggerStates[i];
          offsetX = offsetXs[i];
          offsetY = offsetYs[i];
          typing = false;
          awaitingInput = true;
        }

	/* 字串顯示流程 */
    if (typing)
    {
      penX = 0;
      penY = 0;
      charsDrawn = 0;
      // The loop below redraws the page from textIndex up to revealEnd, so raising revealEnd by
      // one shows one more character each render.
      revealEnd += 1;
      if (layout == 3)
      {
        paramGraphics.drawImage(bubbleImage, 0, 0, 20);
        drawFrame(textIndex, paramGraphics, 0, 0);
      }
      if (layout == 163)
      {
        paramGraphics.drawImage(bubbleImage, 0, 160, 20);
        drawFrame(textIndex, paramGraphics, 0, 160);
      }

	  int k;
      for (k = textIndex; k < revealEnd; k++)
      {
        // A page holds two lines: the first overflow past 100 pixels moves down 30 pixels, and the
        // second sets lineFull and stops.
        if (penX >= 100)
        {
          if (penY != 0)
          {
            lineFull = true;
            break;
          }
          penY += 30;
          penX = 0;
        }
  	/* 遇到/即換行 */
        if (text.charAt(k) == '/')
        {
          // A slash at the very start of a page is skipped by moving textIndex past it; elsewhere
          // it ends the page, and wrapPending tells onKeyPressed to step over it.
          if ((penX == 0) && (penY == 0)) textIndex = (textIndex + 1);
          else
          {
            lineFull = true;
            wrapPending = true;
          }
          break;
        }
  	/* 遇到*即停止繪製 */
        if (text.charAt(k) == '*') return;

        paramGraphics.setColor(16777113);

  	/* 檢查是否有反白字串 */
        for (int m = 0; m < highlightIndexes.length; m++)
          if (k == highlightIndexes[m]) paramGraphics.setColor(16750848);

	/* 繪製字元 */
        if (layout == 3) paramGraphics.drawChar(text.charAt(k), 53 + penX, 15 - GameMidlet.font.getHeight() / 2 + penY, 20);
        else
          paramGraphics.drawChar(text.charAt(k), 53 + penX, 175 - GameMidlet.font.getHeight() / 2 + penY, 20);
        charsDrawn += 1;
        penX += GameMidlet.font.charWidth(text.charAt(k));
      }
      // onKeyPressed adds this count to textIndex to reach the next page.
      visibleCount = charsDrawn;
    }
    else
    {
      paramGraphics.setClip(offsetX, offsetY, 16, 16);
      // The pointer image is a grid of 16-pixel cells, with column animFrame and row triggerState,
      // cut out by the 16 by 16 clip: animFrame 2 and triggerState 1 draw the image at offsetX -
      // 32, offsetY - 16.
      paramGraphics.drawImage(pointerImage, offsetX - 16 * animFrame, offsetY - (triggerState << 4), 20);
      paramGraphics.setClip(0, 0, 240, 320);
      // The frame advances every second render, so six frames take twelve renders before typing
      // resumes.
      if (++animTick % 2 == 0) animFrame = ((byte)(animFrame + 1));
	/* 播放完六幀後恢復顯示字串 */
      if (animFrame == 6)
      {
        animFrame = 0;
        animTick = 0;
        typing = true;
      }
    }
  }

  public DialogView2(int param)
  {
    renderer = new DialogScript(this);
    renderer.load(param);
    try
    {
      bubbleImage = Image.createImage("/herd/talk.png");
      pointerImage = Image.createImage("/herd/ts.png");
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }

  protected final void setup(int[] param, int[] param2, int[] param3, int[] param4, int[] param5, int[] param6, String[] param7, int[] param8)
  {
    frameIds = new int[param.length];
    for (int i = 0; i < param.length; i++)
      frameIds[i] = param[i];
    frameKeys = new int[param2.length];
    for (int i = 0; i < param2.length; i++)
      frameKeys[i] = param2[i];
    triggerPoints = new int[param3.length];
    for (int i = 0; i < triggerPoints.length; i++)
      triggerPoints[i] = param3[i];
    triggerStates = new int[param4.length];
    for (int i = 0; i < triggerStates.length; i++)
      triggerStates[i] = param4[i];
    offsetXs = new int[param5.length];
    offsetYs = new int[param6.length];
    for (int i = 0; i < offsetXs.length; i++)
    {
      offsetXs[i] = param5[i];
      offsetYs[i] = param6[i];
    }
    // images must already be allocated and param7 must name each slot; a slot whose file fails to
    // load stays null.
    for (int i = 0; i < images.length; i++)
      try
      {
        images[i] = Image.createImage("/herd/" + param7[i] + ".png");
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    highlightIndexes = new int[param8.length];
    for (int i = 0; i < param8.length; i++)
      highlightIndexes[i] = param8[i];
  }

  public final void release()
  {
    renderer = null;
    bubbleImage = null;
    pointerImage = null;
    text = null;
    for (int i = 0; i < images.length; i++)
      images[i] = null;
  }

  private void drawFrame(int paramInt, Graphics paramGraphics, int paramx, int paramInt2)
  {
    boolean bool = true;
    // A page starting at frameKeys[i] switches the portrait to images[frameIds[i]] and remembers
    // i; other pages redraw the last portrait, starting from entry 0.
    for (int i = 0; i < frameKeys.length; i++)
      if (paramInt == frameKeys[i])
      {
        bool = false;
        currentFrame = i;
        paramGraphics.drawImage(images[frameIds[i]], 0, paramInt2, 20);
      }
    if (bool) paramGraphics.drawImage(images[frameIds[currentFrame]], 0, paramInt2, 20);
  }

  public final void onKeyPressed(int paramInt)
  {

      	if(hidden){return;}

	/* 等待動畫畫面 */
    if (!typing)
    {
      return;
    }

	/* 接收鍵盤按下ok鍵 */
	if (!((paramInt == -5) || (paramInt == 53) || (paramInt == -2) || (paramInt == 56))) return;

    // Only the four key codes above act, and only while typing.
    if (awaitingInput) awaitingInput = false;

	/* 檢查是否已經加入新的一行 */
    if (lineFull)
    {
		/* 翻到下一段字串 */
      textIndex += visibleCount;
      revealEnd = textIndex;
      if (wrapPending)
      {
        textIndex += 1;
        wrapPending = false;
      }
      penX = 0;
      penY = 0;
      lineFull = false;
    }
    else
    {
      // Mid-page, 35 more characters may be revealed, so the next render draws the rest of the
      // page at once and awaitingInput is set again.
      revealEnd += 35;
      awaitingInput = true;
    }
  }
}
