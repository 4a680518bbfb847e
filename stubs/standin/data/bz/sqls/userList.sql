select id, name, phone
from t_user
order by id
