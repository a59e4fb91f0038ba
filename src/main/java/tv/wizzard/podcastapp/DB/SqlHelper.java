package tv.wizzard.podcastapp.DB;

import java.util.ArrayList;
import java.util.Date;

/**
 * Builds the SQL for one table from its column list: the create statement, the column names in
 * array order, and the ALTER statements that add columns in a migration step.
 */
public class SqlHelper {

    /**
     * Array order sets the column order in the create statement, in getColumns and in the ALTER
     * list, so INSERT ... SELECT copies line up by position.
     */
    private final TableColumn[] mColumns;
    /**
     * Must be set before any SQL is built; a null name would be concatenated as the text "null".
     */
    private String mTableName;

    public SqlHelper(TableColumn[] columns) {
        mColumns = columns;
    }

    public void setTableName(String tableName) {
        mTableName = tableName;
    }

    /**
     * For example "CREATE TABLE application (_id INTEGER PRIMARY KEY AUTOINCREMENT , title TEXT NULL );".
     */
    public String getCreateSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(mTableName);
        sb.append(" (");
        for (int i = 0; i < mColumns.length; i++) {
            if (i > 0) {
                // Only a comma here, because each spec ends with its own space, e.g. "_id INTEGER
                // PRIMARY KEY AUTOINCREMENT ,title TEXT NULL ".
                sb.append(",");
            }
            sb.append(mColumns[i].getName());
            sb.append(mColumns[i].getSpec());
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * The column names in array order, separated by commas, for INSERT ... SELECT copies.
     */
    public String getColumns() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mColumns.length; i++) {
            if (i > 0) {
                // Names carry no spaces of their own, so the separator adds one.
                sb.append(", ");
            }
            sb.append(mColumns[i].getName());
        }
        return sb.toString();
    }

    /**
     * One "ALTER TABLE ... ADD COLUMN" per column, in array order. SQLite cannot add a primary
     * key or a NOT NULL column without a default this way, so added columns must not need one.
     */
    public ArrayList<String> getAddColumnsSql() {
        ArrayList<String> statements = new ArrayList<String>();
        for (TableColumn column : mColumns) {
            // SQLite rejects ADD COLUMN for a column the table already has, so pass only the
            // columns new in this step.
            statements.add("ALTER TABLE " + mTableName + " ADD COLUMN " + column.getName() + column.getSpec() + ";");
        }
        return statements;
    }

    /**
     * Dates are stored as milliseconds, with -1 for no date.
     */
    static long dateToLong(Date date) {
        // -1 is reserved for "no date", so a Date of exactly -1 ms reads back as null.
        return date != null ? date.getTime() : -1;
    }

    static Date longToDate(long time) {
        // Only -1 maps to null; any other value, including 0 and negatives, becomes a Date.
        return time != -1 ? new Date(time) : null;
    }

    public static class TableColumn {
        private final String mName;
        private final String mSpec;

        /**
         * The spec carries its own spaces, for example " TEXT NULL ".
         */
        public TableColumn(String name, String spec) {
            mName = name;
            mSpec = spec;
        }

        public String getName() {
            return mName;
        }

        public String getSpec() {
            return mSpec;
        }
    }
}
