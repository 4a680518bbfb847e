select id, f_note note, f_amount amount, f_time time
from t_order
$$ if (minAmount != null) {
where f_amount >= ${minAmount}
$$ }
order by f_amount
