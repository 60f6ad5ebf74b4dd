public final class MenuItem
{
	public String label;
	public int x;
	public int y;
	// The state that activating the item opens (8 starts or resumes the game).
	public int target;
	// The state that НАЗАД or НЕТ returns to.
	public int mode;
	// The soft-key labels shown while the item is selected.
	public int screen;

	public MenuItem()
	{
	}

	public MenuItem(String label, int x, int y, int target, int mode, int screen)
	{
		this.label = label;
		this.x = x;
		this.y = y;
		this.target = target;
		this.mode = mode;
		this.screen = screen;
	}
}
