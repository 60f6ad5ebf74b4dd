public final class MenuItem
{
	public String label;
	public int x;
	public int y;
	// The state that activating the item opens (8 starts or resumes the game).
	public int target;
	// The state that НАЗАД or НЕТ returns to.
	public int returnState;
	// MenuScreen's mode while the item is selected: its soft-key labels and what they do.
	public int mode;

	public MenuItem()
	{
	}

	public MenuItem(String label, int x, int y, int target, int returnState, int mode)
	{
		this.label = label;
		this.x = x;
		this.y = y;
		this.target = target;
		this.returnState = returnState;
		this.mode = mode;
	}
}
