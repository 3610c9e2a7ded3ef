package example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The entity the Hibernate test saves.
 */
@Entity
public class Item
{
	@Id
	public Long id;
}
