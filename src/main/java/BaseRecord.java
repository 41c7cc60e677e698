/**
 * Shared text and ordering fields for records.
 */
public class BaseRecord
{
    String title;
    String description;
    short priority;
}
