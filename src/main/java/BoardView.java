import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardView 
{
	//
	//基础数据
	//
	//单元格模型的宽度
	public int diamondWidth=32;
	//单元格模型的高度
	public int diamondHeight=16;
	
	//
	//读入地图的数据
	//
	public static byte[][] floorTypes;
	public static byte[][] objectTypes;
	
	public static int mapWidth;
	public static int mapHeight;

	
	//
	//视图的偏移坐标，在摇晃和移动的时候见一个小的偏差
	//
	public int offsetX=-8;
	public int offsetY=0;

	//缓存图片
	private Image bufferImageA,bufferImageB;
	public  Image grassImage;
	
	private Graphics bufferG1,bufferG2;
	
	//视图的实现窗口，在屏幕中的位置和大小
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	
	//行、列在屏幕中的单元格数目
	public int rowCount;
	public int colCount;
	
	//缓存图片的宽度和高度
	public int bufferHeight;
	public int bufferWidth;
	
	//行列原点所在的坐标
	public int halfRows=12;
	public int halfCols=3;
	public int originX=0;
	public int originY=0;
	
	//行列原点所在的row col
	public static int focusRow;
	public static int focusCol;
	
	//Buffer的转换，0显示bufferImageA，1显示bufferImageB
	private int bufferIndex=0;
	
	//The cell grid. For each row and column on screen it holds the cell index, or -1.
	public static int[][] cellGrid;

	public int shiftX;
	public int shiftY;

	private SpriteSheet floorSprite;
	public SpriteSheet decorSprite;
	public SpriteSheet objectSprite;
	public SpriteSheet cobjectSprite;
	
	public BoardGame game;
	public Image selectImage;
	public Image markerImage;
	public Vector effects;
	public static int cellOfType2;//the cell of type 2
	public static int cellOfType3;//the cell of type 3 

	/**
	 * The value of each map tile
	 */
	public static byte[][] tileValues;
	public static byte[][] cellTable;
	public int[] cellGroups; 
	public static int cellCount;
	
	public final int baseLevel = 2;
	public final int topLevel = 3;
	public int selectedCell = 0;
	public final int flags = 0;
	
	public static boolean dirty=false;
	
	public BoardView(BoardGame g, int x, int y, int w, int h) {
		this.viewX      = x;
		this.viewY      = y;
		this.viewWidth  = w;
		this.viewHeight = h;
		
		//计算行列
		this.bufferWidth  = this.viewWidth+diamondWidth/2;//额外的行列多留一点，美化效果
		this.bufferHeight  = this.viewHeight+diamondHeight/2;
		
		// One extra column is added when the leftover width exceeds a half diamond's height. For
		// example, a 240x320 view gives buffer 256x328, colCount 9 and rowCount 44.
		this.colCount  = 1+this.bufferWidth/diamondWidth
		                  + (this.bufferWidth % diamondWidth > diamondHeight ? 1 : 0);
		// Diamonds interleave, so rows advance by half a diamond's height (8 px).
		this.rowCount  = 1+this.bufferHeight/(diamondHeight/2)
		                  + (this.bufferHeight % (diamondHeight/2) > diamondHeight/4 ? 3 : 2);
		// updateCellGrid fills rows in pairs (2i, 2i+1). An odd count would leave the last row
		// unbuilt.
		if (this.rowCount % 2 != 0) {
			this.rowCount++;
		}
		
		this.halfRows=this.rowCount/2;
		this.halfCols=this.colCount/2;
		// An even halfRows makes computeColumnX take the unshifted branch for the origin row.
		if(this.halfRows%2!=0)
			this.halfRows--;
		this.originX = computeOriginX(this.halfRows, this.halfCols);
		this.originY = computeOriginY(this.halfRows, this.halfCols);
		
		this.originX = this.originX + this.viewX;
		this.originY = this.originY + this.viewY;
		
		System.out.println("rowInSrceen=="+this.rowCount+"  colInSrceen=="+this.colCount
				+"   bufferW=="+this.bufferWidth+"  bufferH=="+this.bufferHeight);
		
		//加入环境数据
		this.setGame(g);
	}
	
	/**
	* Set the value of the zone at the given index
	* @param index The zone index
	* @param num The value to set
 	*/
	public void setCellValue(int index,int num) {
		System.out.println("setzoon== num=="+num);
		// Zone index i is stored at cellTable row cellCount/2 + i, the same mapping getCellValue
		// uses.
		int x = this.cellTable[cellCount/2+index][1];
		int y = this.cellTable[cellCount/2+index][2];
		this.tileValues[x][y] = (byte)num;
	}
	
	/**
	* Set the value of a cell
	  * @param index The index of the cell
	 * @param type The type to set 
	 * @param variant The variant to set
	 * */
	public void setCellTile(int index, int type, int variant) {		
		// A tile value packs type and variant as 10 + 20*type + variant, with variant 0..19. For
		// example, type 2 with variant 3 is stored as 53. Values below 10 are single map objects,
		// not zones. The byte cast means 10 + 20*type + variant must stay at or below 127.
		this.setCellValue(index,10+20*type+variant);
	}
	
	/**
	 * Get the current cell type. 
	 * @param index The cell index to be checked
	 */
	public int getCellType(int index)
	{
		// Java division truncates toward zero, so any value from 0 to 29 gives type 0.
		// Single-object cells (below 10) therefore read as type 0 too.
		return (getCellValue(index)-10)/20;
	}
	
	/**
	 * Get the player owner index of the cell.
	 * @param index The cell index
     * @return 0 for cells without owner, the owner's index plus one for owned cells, -1 for cells that are not zones.
	 */
	public int getOwnerIndex(int index)
	{
		// This takes a flattened map index (x*mapHeight + y), as held in cellGrid, not a zone
		// index.
		byte type = this.getCellValueAt(index);
		if(type>=10&&type<=29) return 0;
		else if(type>=30)
		{
			// Each block of 20 values from 30 upward is one type. Type t (t>=1) maps to
			// game.choices[t-1].
			return (this.game.choices[(type-30)/20])+1;
		}
		else return -1;		
	}
	
	/**
	 * Get the position of the cell within the possible variants of this type.
	 * @param index The index of the cell to return variant index
	 * @return The index of the possible subtype
	 */
	public int getCellVariant(int index)
	{
		byte subtype = this.getCellValueAt(index);
		if(subtype>=10)
		{
	    	// For values below 10 this branch is skipped. A Java remainder of a negative number
	    	// would be negative anyway.
	    	return (subtype-10)%20;
		}
		else return -1;
	}	
	
	/**
	 * Set the type of the cell with the given index, keeping its variant
	 * @param index The cell index
	 * @param type The type to set
	 */
	public void setCellType(int index, int type)
	{
		this.setCellValue(index,10+20*type+(this.getCellValue(index)-10)%20);
	}
	
	
	/**
	 * Get the cell tile at the given index. 
	 * @param index The cell index.
	 * @return The 8bit integer with the subtype and type
	 */
	public int getCellValue(int index) {
		// Zone index i lives in cellTable row cellCount/2 + i. An index already in the upper half
		// is folded back first, so both forms reach the same row.
		if(index>=this.cellCount/2) index-=this.cellCount/2;
		return this.getTileAt(this.cellTable[index+cellCount/2][1], this.cellTable[index+cellCount/2][2]);
	}
	
	public int getCellSubtype(int index) {
		int cellType = this.getCellValue(index);
		// Values below 10 give a negative result here. For example, value 5 gives -5, which none
		// of the subtype ranges in collectRent match, so such a cell yields 0 rent.
		return (cellType-10)%20;
	}
	
	
	/**
	 * Check if the given cell type is passable. 
	 * @param cellType The cell type
	 * @return true if the cell type is one of the passable types, false otherwise */
	public boolean isPassable(int cellType) {
		return cellType ==0 || cellType == 1 || cellType ==2 || cellType == 4 
		       || cellType == 5 || cellType == 7 || cellType == 8;
	}
	
	/**
	 * Check if the cell type is a special cell.
	 * @param cellType The type to check
	 * @return true if the cell type is between 10 and 12, false otherwise 
	 */
	public boolean isSpecialCell(int cellType) {
		return cellType >= 10 && cellType <= 12;
	}
	
	/**
	 * Get the buy value of a property cell.
	 * @param index The cell index
	 * @param subtype The property type of the cell
	 */
	public int computeBuyValue(int index, int subtype)
	{
		System.out.println("bg.getbuyValue");
		int percent = 100;
		int value = GameText.prices[subtype];
		if(subtype>0) value += GameText.prices[0];
		for(int i=0;i<cellGroups.length;i++) {
			
			// The loop also visits index itself, so the cell's own subtype 7..9 raises its price
			// too.
			if(this.cellGroups[index]==this.cellGroups[i]) {
				if(getCellSubtype(i)==7) percent += 50;
				else if(getCellSubtype(i)==8) percent += 100;
				else if(getCellSubtype(i)==9) percent += 200;
			}
		}
		// Each group member with subtype 7, 8 or 9 adds 50, 100 or 200 percent. For example, a
		// base of 300 with one subtype-8 member gives 300*200/100 = 600. Integer division
		// truncates.
		return value*percent/100;
	}
	
	/**
	 * Get the collected money from this cell
	 * @param index The cell index of the specified cell.
	 * @param playerType The player type (zone number)
     * @return The collected amount for this cell 
	 */
	public int collectRent(int index, int playerType)
	{
		int result = 0;
		int subtype = this.getCellSubtype(index);
		// Subtypes 0..3 pay 51% of the buy value of every 0..3 cell of the same group and player
		// type, this cell included.
		if(subtype>=0&&subtype<=3) {
			int group = cellGroups[index];
			for(int i=0;i<this.cellGroups.length;i++) {
				if(group==cellGroups[i]&&this.getCellType(i)==playerType){
					int st = this.getCellSubtype(i);
					if(st>=0&&st<=3) {
						result += this.computeBuyValue(i,st)*51/100;
						this.addEffect(i, 1);
					}
				}
			}
		}
		else if(subtype>=4&&subtype<=6) {
			result = computeBuyValue(index,subtype)*41/100;
			this.addEffect(index, 1);
			// Subtypes 4..6 multiply the 41% share by 1, 2 or 3.
			result = result*(subtype-3);
		}
		else if(subtype>=7&&subtype<=9) {
			result = computeBuyValue(index,subtype)*41/100;
			this.addEffect(index, 1);
		}
		return result;
	}
	
	/**
	 * Save the cell values into array
	 * @return The array containing its values
	 */
	public byte[] snapshotValues() {
		// The snapshot covers every cellTable row, both halves, in row order. restoreValues
		// expects the same layout.
		byte[] values = new byte[this.cellCount];
		for(int i=0;i<this.cellCount;i++) {
			values[i]=this.tileValues[this.cellTable[i][1]][this.cellTable[i][2]];
		}
		return values;
	}
    
	/**
	 * Restore the tile values from the given array 
	 * @param values The values to be restored
	 */
	public void restoreValues(byte[] values){
		for(int i=0;i<this.cellCount;i++) {
			this.tileValues[this.cellTable[i][1]][this.cellTable[i][2]]=values[i];
		}
	}
	
	/**
	 * Show an effect above the zone at the given index
	 * @param index The zone index
	 * @param type 1 for the select image, otherwise the marker image
	 */
	public void addEffect(int index, int type) {
		// Effects take a zone index, shifted into the upper half of cellTable to find the screen
		// position.
		int x = this.getCellScreenX(index+cellCount/2)-5;
		int y = this.getCellScreenY(index+cellCount/2)-7;
		this.effects.addElement(Particle.create(type==1 ? this.selectImage : this.markerImage, x, y, 0, -1, 10));
	}
	
	/**
	 * Attach the game, allocate the cell grid and buffers and load the sprite sheets
	 */
	public void setGame(BoardGame bg)
	{	
		this.game=bg;
		this.cellGrid = new int[this.rowCount][this.colCount];
		
		
		//这些事图片buffer没有创建，因此需要创建
		if(this.bufferImageA==null)
		     this.bufferImageA=Image.createImage(this.bufferWidth,this.bufferHeight);    
		if(this.bufferImageB==null)
		     this.bufferImageB=Image.createImage(this.bufferWidth,this.bufferHeight);    
		this.bufferG1=bufferImageA.getGraphics();
		this.bufferG2=bufferImageB.getGraphics();
		this.setShift(-diamondWidth/2,-diamondHeight/2);
		
		//
		//初始化各种需要的资源尺寸
		//
		
		//地板
		Image floorimage = BoardGame.loadImage("floor");
		floorSprite = new SpriteSheet(floorimage, 30, 18);
		//建筑
		Image objectimage = BoardGame.loadImage("other");
		objectSprite = new SpriteSheet(objectimage, objectimage.getWidth() / 7, objectimage.getHeight()/4);
		objectSprite.setAnchor(diamondWidth/2-2, this.objectSprite.height);
		
		//装饰
		Image decorimage = BoardGame.loadImage("decor");
		decorSprite = new SpriteSheet(decorimage, 30, 18);
		decorSprite.setAnchor(diamondWidth / 2 - 1, diamondHeight);
		//特建筑
		Image cobjectimage = BoardGame.loadImage("cobject");
		cobjectSprite = new SpriteSheet(cobjectimage, 28, 45);
		cobjectSprite.setAnchor(15, 47);
		
		this.selectImage = this.game.moneyImg;
		this.markerImage = BoardGame.loadImage("cc");
		this.effects = new Vector();
	}
	
	public void clearGrass()
	{
		this.grassImage=null;
	}
	public void chooseGrass()//choose the grass image for the current level
	{
		if(BoardGame.level==1)
		{
			this.grassImage=BoardGame.loadImage("grass-2");
		}
		else if(BoardGame.level==3)
			this.grassImage=BoardGame.loadImage("grass-3");
		else
			this.grassImage=BoardGame.loadImage("grass-1");
	}
	
	public int getTileValue(int index) {
		return this.tileValues[this.cellTable[index][1]][this.cellTable[index][2]];
	}
	
	public void setTileValue(int index, int value) {
		this.tileValues[this.cellTable[index][1]][this.cellTable[index][2]]=(byte)value;
	}
	
	/**
	 * Get the floor type of the cell at the given index
	 * @param index The index of the cell
	 * @return The type of the cell 
	 */
	public int getFloorType(int index) {
		return this.floorTypes[this.cellTable[index][1]][this.cellTable[index][2]];
	}
	
	//视图偏移恢复原位
	public void resetOffsets() {
		this.offsetX=-8;
		this.offsetY=0;
	}
	/**
	 * Set the focus cell index to be the given index
	 * @param index The cell index
	 */
	public void setFocusCell(int index) {
		// Here index is a raw cellTable row, not a zone index.
		this.selectedCell = index;
		this.focusRow=this.cellTable[index][1];
		this.focusCol=this.cellTable[index][2];
		this.refresh();
	}
	
	/**
	 * Check if the given index is the focus cell's index
	 * @param index The cell index
	 * @return True if the indexes are equal, false otherwise
	 */
	public boolean isFocusCell(int index) {
		return this.focusRow == this.cellTable[index][1] && this.focusCol == this.cellTable[index][2];
	}
	
	public void initDraw()
	{
		System.out.println("initdraw in");
		this.bufferG1.setClip(0,0,this.bufferImageA.getWidth(),this.bufferImageA.getHeight());
		this.bufferG2.setClip(0,0,this.bufferImageB.getWidth(),this.bufferImageB.getHeight());
		this.drawBackground(bufferG1);
		this.bufferIndex=0;
		System.out.println("initdraw out");
	}
	
	/**
	 * Refresh the whole board view
	 */
	public void refresh()
	{
		dirty = true;	
		this.updateCellGrid();
	}
	
	/**
	 * Reset the cells of the given type to type 0
	 * @param cellType The cell type to clear
	 */
	public void clearCellsOfType(int cellType) {
		// cellTable.length equals cellCount, so this visits every zone index. setCellType keeps
		// each variant.
		for(int index=0;index<this.cellTable.length/2;index++)
		{
			System.out.println("dead");
			if(this.getCellType(index)==cellType) {
				this.setCellType(index,0);
			}
		}	
		dirty = true;
	}
	
	public boolean isVerticalScrolling()
	{//上下滚动的时候，刷新网格,建筑换行
		return (this.offsetY == 4 || this.offsetY == -4);
	}
	
	public void updateCellGrid() {
		int rowStart = this.getFirstRow();
		int colStart = this.getFirstCol();
		
		for(int i=0;i<this.rowCount/2;i++) {
			// Both rows of a pair start from the same map column. The odd row starts one map row
			// further on.
			this.buildCellRow(rowStart+i,colStart+i,2*i,this.cellGrid);
			this.buildCellRow(rowStart+i+1,colStart+i,2*i+1,this.cellGrid);
		}
	}
	
	public int getFirstRow()
	{
		int start;
		if(this.halfCols%2!=0)
		{
			start=this.focusRow-this.halfCols-(this.halfRows+1)/2;
		}
		else
		{
			start=this.focusRow-this.halfCols-this.halfRows/2;
		}
		return start;
	}
	
	public int getFirstCol()
	{
	     return this.focusCol+this.halfCols-this.halfRows/2;	
	}
	
	/**
	 * Move the focus along the given direction.
	 * @param direction The direction to move along
	 * @param step How many steps to move
	 */
	public void moveByDirection(int direction, int step) {
		switch(direction) {
		case 1:
			scroll(2*step, -1*step, 0, -1);
			break;
		case 2:
			scroll(-2*step, 1*step, 0, 1);
			break;
		case 3:
			scroll(-2*step, -1*step, -1, 0);
			break;
		case 4:
			scroll(2*step, 1*step, 1, 0);
			break;
		}
	}
	
	public void scroll(int offX, int offY, int rowChange, int colChange) {
		this.offsetX -= offX;
		this.offsetY -= offY;		
		// Focus and grid move only when offsetY lands exactly on 4 or -4. Step sizes must
		// therefore reach those values, and one that jumps past never scrolls the map.
		if (this.isVerticalScrolling()) {
			this.focusRow+=rowChange;
			this.focusCol+=colChange;
			this.updateCellGrid();
			// updateCellGrid must run before drawing, because the edge rows are read from
			// cellGrid.
			this.flipBufferAndDraw(rowChange,colChange);
		}
	}
	/**
	 * Get the floor type of the cell at the given index
	 * @param cellIndex The cell index
	 * @return The floor type
	 */
	public static byte getFloorAt(int cellIndex) {
		if (isValidIndex(cellIndex)) {
			return floorTypes[cellIndex / mapHeight][cellIndex % mapHeight];
		} 
		
		return 0;
	}
	
	public static byte getCellValueAt(int cellIndex) {
		if (isValidIndex(cellIndex)) {
			return tileValues[cellIndex / mapHeight][cellIndex % mapHeight];
		} 
		return 0;
	}
	
	public static byte getTileAt(int tx, int ty) {
		if (isInBounds(tx, ty)) {
			return tileValues[tx][ty];
		} else {
			return 0;
		}
	}
	
	public static boolean isInBounds(int tx, int ty) {
		return tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight;
	}
	
	/**
	 * Get the object type of the cell at the given index
	 * @param cellIndex The index of the cell
	 * @return The object type
	 */
	public static byte getObjectAt(int cellIndex) {
		if (isValidIndex(cellIndex)) {
			return objectTypes[cellIndex / mapHeight][cellIndex % mapHeight];
		} 
		
		return 0;
	}
	
	public static boolean isValidIndex(int cellIndex) {
		return !(cellIndex < 0 | cellIndex >= mapWidth * mapHeight);
	}
	
	
	/**
	 * The edge is drawn into the hidden buffer from the shown one. The index flips afterward so
	 * paint shows the new buffer. The cell grid must already be updated.
	 */
	public void flipBufferAndDraw(int drawOffX, int drawOffY)
	{
		if(this.bufferIndex==0)
			this.drawEdgeScroll(this.bufferG2,this.bufferImageA, drawOffX, drawOffY);
		else if(this.bufferIndex==1)
			this.drawEdgeScroll(this.bufferG1,this.bufferImageB, drawOffX, drawOffY);
		
		this.bufferIndex=1-this.bufferIndex;
	}
	
	/**
	 * Draw the newly exposed edge into g and copy the other buffer, shifted, onto it
	 * @param g The graphics context to draw into
	 * @param edgeImage The other buffer image
	 * @param drawOffX Row change of the scroll
	 * @param drawOffY Column change of the scroll
	 */
	public void drawEdgeScroll(Graphics g,Image edgeImage, int drawOffX, int drawOffY)
	{
		g.setClip(0,0,this.bufferWidth,this.bufferHeight);
		int i,j;
		//0
		if(drawOffX==-1 && drawOffY==0)//向上
		{
			for(i=0;i<this.bufferWidth/32+1;i++)
			{
				g.drawImage(this.grassImage,32*(i),0,0);
			}
			for(j=0;j<this.bufferHeight/32+1;j++)
			{
				g.drawImage(this.grassImage,0,32*(j),0);
			}
			
			
			this.drawFloorRow(g,0,0,this.colCount-1);
			this.drawFloorRow(g,1,0,this.colCount-1);
			this.drawFloorRow(g,2,0,this.colCount-1);
			this.drawObjectRow(g,3,0,this.colCount-1);
			this.drawObjectRow(g,4,0,this.colCount-1);
			this.drawObjectRow(g,5,0,this.colCount-1);
			this.drawObjectRow(g,6,0,this.colCount-1);
			
			for(i=3;i<this.rowCount;i++)
			{
				this.drawFloorRow(g,i,0,1);
			}
			g.setClip(0,0,this.bufferWidth,this.bufferHeight);
			// The old buffer covers everything except a half-diamond strip along the exposed
			// edges. Only the rows and columns in those strips are drawn before the copy.
			g.drawImage(edgeImage,diamondWidth/2,diamondHeight/2,0);
			// After the copy, the new buffer is shifted half a diamond. This pulls the offset
			// back, so offsetY goes from 4 to -4 and the picture does not jump.
			this.offsetX-=diamondWidth/2;
			this.offsetY-=diamondHeight/2;
		}
		//1
		else if(drawOffX==1 && drawOffY==0)//向下
		{
			for(i=0;i<this.bufferWidth/32+1;i++)
			{
				g.drawImage(this.grassImage,32*(i),this.bufferHeight-32,0);
			}
			for(j=0;j<this.bufferHeight/32+1;j++)
			{
				g.drawImage(this.grassImage,this.bufferWidth-32,32*(j),0);
			}
						
			for(i=0;i<this.rowCount;i++)
			{
				this.drawFloorRow(g,i,this.colCount-2,this.colCount-1);
			}
			g.setClip(0,0,this.bufferWidth,this.bufferHeight);
			g.drawImage(edgeImage,-diamondWidth/2,-diamondHeight/2,0);
			
			// These rows are drawn after the copy so their objects lie on top of the copied image.
			this.drawFloorRow(g,this.rowCount-5,0,this.colCount-1);
			this.drawFloorRow(g,this.rowCount-4,0,this.colCount-1);
			this.drawFloorRow(g,this.rowCount-3,0,this.colCount-1);
			this.drawObjectRow(g,this.rowCount-2,0,this.colCount-2);
			this.drawObjectRow(g,this.rowCount-1,0,this.colCount-2);
			
			this.offsetX+=diamondWidth/2;
			this.offsetY+=diamondHeight/2;
		}
		//2
		else if(drawOffY==-1 && drawOffX==0)//leftward
		{
			for(i=0;i<this.bufferWidth/32+1;i++)
			{
				g.drawImage(this.grassImage,32*(i),0,0);
			}
			for(j=0;j<this.bufferHeight/32+1;j++)
			{
				g.drawImage(this.grassImage,this.bufferWidth-32,32*(j),0);
			}
			
			this.drawFloorRow(g,0,0,this.colCount-1);
			this.drawFloorRow(g,1,0,this.colCount-1);
			this.drawFloorRow(g,2,0,this.colCount-1);
			this.drawObjectRow(g,3,0,this.colCount-1);
			this.drawObjectRow(g,4,0,this.colCount-1);
			this.drawObjectRow(g,5,0,this.colCount-1);
			this.drawObjectRow(g,6,0,this.colCount-1);
			for(i=3;i<this.rowCount;i++){
				this.drawFloorRow(g,i,this.colCount-2,this.colCount-1);
			}
			g.setClip(0,0,this.bufferWidth,this.bufferHeight);
			g.drawImage(edgeImage,-diamondWidth/2,+diamondHeight/2,0);
			
			this.offsetX+=diamondWidth/2;
			this.offsetY-=diamondHeight/2;
		}
		//3
		else if(drawOffY==1 && drawOffX==0)//rightward 
		{			
			for(i=0;i<this.bufferWidth/32+1;i++)
			{
				g.drawImage(this.grassImage,32*(i),this.bufferHeight-32,0);
			}
			for(j=0;j<this.bufferHeight/32+1;j++)
			{
				g.drawImage(this.grassImage,0,32*(j),0);
			}
						
			for(i=0;i<this.rowCount-2;i++)
			{
				this.drawFloorRow(g,i,0,1);
			}
			g.setClip(0,0,this.bufferWidth,this.bufferHeight);
			g.drawImage(edgeImage,diamondWidth/2,-diamondHeight/2,0);
			this.drawFloorRow(g,this.rowCount-5,0,this.colCount-1);
			this.drawFloorRow(g,this.rowCount-4,0,this.colCount-1);
			this.drawFloorRow(g,this.rowCount-3,0,this.colCount-1);
			this.drawObjectRow(g,this.rowCount-2,0,this.colCount-1);
			this.drawObjectRow(g,this.rowCount-1,0,this.colCount-1);
	
			this.offsetX-=diamondWidth/2;
			this.offsetY+=diamondHeight/2;
		}
	}
	
	
	
	/**
	 * Build a row from the cell table
	 * @param first Starting map row
	 * @param x Starting map column
	 * @param y The grid row to fill
	 * @param table The table to be built into
	 */
	private void buildCellRow(int first, int x, int y, int[][] table) {
		for (int c = 0; c < colCount; c++) {
			// Walking across the screen steps one map row forward and one map column back,
			// following an isometric diagonal.
			if (first + c >= 0 && x - c >= 0 && first + c < mapWidth && x - c < mapHeight) {
				// The flattened index x*mapHeight + y is what
				// getFloorAt/getObjectAt/getCellValueAt decode. Off-map cells get -1 and are
				// skipped when drawing.
				table[y][c] = (first + c) * mapHeight + (x - c);
			} else {
				table[y][c] = -1;
			}
		}
	}

	public void paint(Graphics g) {
		if(this.dirty) {
			// A dirty flag triggers a full redraw into buffer A and resets bufferIndex to 0, so A
			// is shown.
			this.initDraw();
			this.dirty=false;
		}
		g.setClip(this.viewX,this.viewY,this.viewWidth,this.viewHeight);
		
		if(this.bufferIndex==0)
		{
			// The extra -4 centres the picture within the ±4 range offsetY moves through.
			g.drawImage(bufferImageA,this.offsetX+this.viewX,this.offsetY-4+this.viewY,0);
		}
		else
		{
			g.drawImage(bufferImageB,this.offsetX+this.viewX,this.offsetY-4+this.viewY,0);
		}
		
		if(this.effects.size()>0) {
			for(int j=0;j<this.effects.size();j++) {
				Particle p = (Particle)this.effects.elementAt(j);
				p.draw(g,0,0);
				if(!p.alive) {
					this.effects.removeElementAt(j);
				}
			}
		}
		
	}
	
		  //-------------------
		  //一些转换用的函数
		  //-------------------
	      //根据cellIndex,获取cell在屏幕中的坐标
		  public int getCellScreenX(int cellIndex){
			  int r=this.cellTable[cellIndex][1];
			  int c=this.cellTable[cellIndex][2];
			  
			  // Isometric projection: one step in map row moves +16 px in x and +8 px in y. One
			  // step in map column moves -16 px in x and +8 px in y.
			  return this.diamondWidth/2*(r-this.focusRow)-this.diamondWidth/2*(c-this.focusCol)
			          +this.computeOriginX(this.halfRows,this.halfCols);
		  }
		  
		  public int getCellScreenY(int cellIndex){
			  int r=this.cellTable[cellIndex][1];
			  int c=this.cellTable[cellIndex][2];
			  
			  return this.diamondHeight/2*(r+c-this.focusRow-this.focusCol)
	                  +computeOriginY(this.halfRows,this.halfCols);
		  }
		  //--------------------------------
		  //computeOriginX/Y  computeColX/y都是根据view来计算的
		  
		  public int computeOriginX(int halfRows,int halfCols)
		  {
			  return this.offsetX+this.computeColumnX(halfRows,halfCols)+this.diamondWidth/2+this.viewX;
		  }
		  
		  public int computeOriginY(int halfRows,int halfCols)
		  {
			  return this.offsetY+this.computeRowY(halfRows,halfCols)+this.diamondHeight/2+this.viewY;
		  }
		  
		  public int computeColumnX(int rowIndex, int colIndex) {
				if (rowIndex % 2 != 0) {
					//odd rows are shifted by half a cell
					return this.shiftX+colIndex * this.diamondWidth + this.diamondWidth / 2; 
				} else {
					return this.shiftX+colIndex * this.diamondWidth; 
				}
		  }
		   
		  public int computeRowY(int rowIndex, int colIndex) {
				int top = rowIndex * diamondHeight / 2;
				
				return this.shiftY+top; 
		  }
		  
		  public void setShift(int dx, int dy) {
				this.shiftX = dx;
				this.shiftY = dy;
		  }

		//--------------------------------------------------------------
		//
		//以下函数把地板和建筑绘制到缓存图片中
		//
		//--------------------------------------------------------------
		public void drawBackground(Graphics g) {
			int i,j;
			// The +1 covers the remainder. For example, a 256-px width needs 9 tiles of 32.
			for(i=0;i<this.bufferWidth/32+1;i++)
			{
				for(j=0;j<this.bufferHeight/32+1;j++)
				{
				     g.drawImage(this.grassImage,32*(i),32*(j),0);
				}
			}
			for (int row = 0; row < cellGrid.length; row++) {
				this.drawFloorRow(g, row, 0, cellGrid[row].length - 1);
			}
		}
	
		public void drawFloorRow(Graphics g, int row, int colStart, int colEnd)
		{
			// The last two grid rows draw no floor, but their objects are still drawn below.
			if(row<this.cellGrid.length-2) {
				for (int col = colStart; col < colEnd + 1; col++) {
					int cell = this.cellGrid[row][col];
					if(cell!=-1)
					{
						if (getFloorAt(cell) > 0) {
							// Floor value 0 means no floor, and value n uses frame n-1.
							floorSprite.drawFrame(g, computeColumnX(row,col), computeRowY(row,col), getFloorAt(cell) - 1);
						}
					    if(this.getOwnerIndex(cell)>0) {
					    	this.decorSprite.drawFrame(g, this.computeColumnX(row,col)+this.diamondWidth/2, 
			 						 				   this.computeRowY(row,col)+this.diamondHeight/4+this.diamondHeight/4+7, 
			 						 				   this.getOwnerIndex(cell)-1);
					    }
					}
				}
			}
			
			this.drawObjectRow(g,row,colStart,colEnd);
		}
	
		//-----------------------------------------------------
		//绘制一行的建筑
		//(object single type cobject variant cell)
		//----------------------------------------------------
		public void drawObjectRow(Graphics g, int row, int colStart, int colEnd) {
			for(int col=colStart;col<colEnd+1;col++)
			{
				int cell = this.cellGrid[row][col];
				if(cell!=-1)
				{
					
					byte index = getObjectAt(cell);
					// Object values 1..48 map to frames 0..47.
					if(index>0&&index<49)
				    {
						objectSprite.drawFrame(g, this.computeColumnX(row,col) + this.diamondWidth / 2, 
								     this.computeRowY(row,col) + this.diamondHeight/4 + this.diamondHeight/4 + 7, index-1);				
					    
				    }
					
					int cobjectIndex = this.getCellVariant(cell);
					
				    // Zones with variant v>0 draw cobject frame v-1. Unowned variant-0 zones draw
				    // object frame 0. Values below 10 give variant -1, so neither is drawn.
				    if(cobjectIndex>0) 
				    {
				    	this.cobjectSprite.drawFrame(g, this.computeColumnX(row,col)+this.diamondWidth/2, 
				    			this.computeRowY(row,col)+this.diamondHeight/4+this.diamondHeight/4+7, cobjectIndex-1);
				    }
				    if(cobjectIndex==0&&this.getOwnerIndex(cell)==0)
				    {
				    	this.objectSprite.drawFrame(g, this.computeColumnX(row,col) + this.diamondWidth / 2, 
							     this.computeRowY(row,col) + this.diamondHeight/4 + this.diamondHeight/4 + 7,0);
				    }
				    byte singleIndex = this.getCellValueAt(cell);
				    // Single-object tile values 1..6 use object frames 0..5.
				    if(singleIndex>0&&singleIndex<=6)
				    {
				    	this.objectSprite.drawFrame(g, this.computeColumnX(row,col) + this.diamondWidth / 2, 
							     this.computeRowY(row,col) + this.diamondHeight/4 + this.diamondHeight/4 + 7, singleIndex-1);	
				    }
				}
			}
			
		}

		public void loadMap(int level) {
			InputStream is = null;
			try {

				is = getClass().getResourceAsStream("/" + level + ".m");
				// File layout: width, height, cell count, then width*height (floor, object) byte
				// pairs, then cellCount records of 3 bytes. Width and height go through a signed
				// byte, so only 0..127 read as themselves.
				mapWidth = (byte) is.read();
				mapHeight = (byte) is.read();
				cellCount = is.read();
				
				floorTypes = null;
				tileValues = null;
				objectTypes = null;
				
				floorTypes = new byte[mapWidth][mapHeight];
				tileValues = new byte[mapWidth][mapHeight];
				objectTypes = new byte[mapWidth][mapHeight];				

				// the data array
				System.out.println("111");
				for (int i = 0; i < mapWidth; i++) {
					for (int j = 0; j < mapHeight; j++) { //把数据对应写入到对应地方中
						this.floorTypes[i][j] = (byte) is.read();
						this.objectTypes[i][j] = (byte) is.read();
						// Object 1 becomes tile value 10, which is zone type 0, variant 0. Objects
						// up to 6 move into tileValues as single objects. Larger objects stay in
						// objectTypes only.
						if(this.objectTypes[i][j]==1) {
							this.tileValues[i][j] = (byte)10;
							this.objectTypes[i][j] = 0;
						}
						else if(this.objectTypes[i][j]<=6) {
							this.tileValues[i][j] = this.objectTypes[i][j];
							this.objectTypes[i][j] = 0;
						}
					}
				}
				
				//get cell table 
				if(cellTable!=null)
					cellTable=null;
				cellTable = new byte[cellCount][3];
				final byte[] data = new byte[cellCount * 3]; 
				is.read(data, 0, cellCount*3);
				System.out.println("222");
				for (int i = 0; i < cellCount; i++) {
					for (int j = 0; j < 3; j++) {
						// The first byte of each record is a 1-based row number, so records may
						// come in any order. Bytes 1 and 2 are the map x and y.
						cellTable[data[i*3]-1][j] = data[i*3+j];
					}
				}

				System.out.println("333");
				this.cellGroups = new int[this.cellCount/2];
				System.out.println("444");
				int groupC = 1;
				for(int j=0;j<this.cellCount/2;j++) {
					// j is a zone index, so this reads cellTable row cellCount/2 + j.
					// cellOfType2/3 keep the last zone index whose raw value is 2 or 3.
					int v = this.getCellValue(j);
					if(v==3) {
						cellOfType3 = j;
					}
					if(v==2) {
						cellOfType2 = j;
					}
					// A value below 10 closes the current group. The zones up to the next such
					// value share one group number. For example, values 2,10,30,5,50 give groups
					// 2,2,2,3,3.
					if(v<10) groupC++;
					this.cellGroups[j] = groupC; 
					
				}
				System.out.println("555");
			} catch (Exception ex) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
					}
				}
			}
		}
	
}
