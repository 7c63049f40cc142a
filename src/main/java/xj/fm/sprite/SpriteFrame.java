package xj.fm.sprite;

import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import app.save.FrameRect;
import app.save.MapData;

/**
 * Represents an individual frame in a sprite's animation. 
 */
public final class SpriteFrame {

	public MapData mapData;

	public byte kind;
	public byte action;
	public short cell;

	public short offsetX;
	public short offsetY;

	public int[] itemIds;
	public FrameRect current;

	/**
	 * Action and cell start at 0; PropTable.loadProps must have run first, since the image is
	 * looked up in its table.
	 */
	public SpriteFrame(int imageId, int money, byte kind, short offsetX, short offsetY, int[] itemIds) {
		this.kind = kind;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.itemIds = itemIds;
		this.mapData = PropTable.imageById(imageId);
	}

	/**
	 * Builds the collision bounds for the current frame.
	 * @return the bounds of the current frame
	 */
	public final FrameRect build(RoleBase role) {
        // A new box replaces current on every call and is shifted by this frame's offsets.
        current = MapData.getFrameBox(mapData, action, cell, false, false);
		current.setPosition(offsetX + current.x, offsetY + current.y);
		// Only frames of kind 1 classify where the role stands.
		if(role != null && kind == 1){
			FrameRect roleRect = null;
			short roleOffsetX = 0;
			if(role.kind == 0){
				roleRect = ((Hero)role).currentFrame;
				roleOffsetX = role.offsetX;
			}else if(role.kind == 1){
				roleRect = ((Monster)role).currentFrame;
				roleOffsetX = role.offsetX;
			}else if(role.kind == 3){
				roleRect = ((Enemy)role).getBounds();
				roleOffsetX = role.offsetX;
			}
			// 1: role is above the frame; 3 / 4: role is on one side of its center
			if((roleRect.y+roleRect.height) <= this.current.y){
				this.current.type = 1;
			}else if(roleOffsetX <= (this.current.x+(this.current.width>>1))){
				this.current.type = 3;
			}else{
				this.current.type = 4;
			}
		}
		return current;
	}

}
